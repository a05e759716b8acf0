package com.alipay.face.api;

/**
 * The caller's UI customisation, handed on to the OCR module.
 */
public interface ZIMUICustomListener {
}
