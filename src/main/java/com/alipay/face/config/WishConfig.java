/*
 * A list of wish steps, each a recognise type with its content strings; the lists are null unless
 * filled.
 */
package com.alipay.face.config;

import java.util.List;

/**
 * The wish (spoken confirmation) flow of a session; present only when the gateway's init sends one.
 */
public class WishConfig {
    public List<WishContent> wishContent;

    public static class WishContent {
        /** readMode, qaMode, codeMode or registerMode. */
        public String recognizeType;
        public List<String> content;
    }
}
