/*
 * Receives either the read name and number, or an error code and message.
 */
package com.alipay.face.verify.ocr;

/**
 * Answer of the gateway's OCR identify call.
 */
public interface ZimOcrIdentifyCallback {
    void onSuccess(String name, String num);

    void onError(String code, String msg);
}
