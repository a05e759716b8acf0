/*
 * Plain holder of OCR name and number, both null until set.
 */
package com.alipay.face.network.model;

/**
 * Name and certificate number recognised by OCR; sent with the verification.
 */
public class OCRInfo {
    public String name;
    public String num;
}
