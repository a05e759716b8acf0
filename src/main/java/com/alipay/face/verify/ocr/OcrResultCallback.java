/*
 * Lists the session values the OCR module may fetch (biz id, executor, OSS use and config, network
 * env, UI listener and a face verify activity class) and the calls it makes back with the read
 * text, the certificate images, an identify request or an exit code.
 */
package com.alipay.face.verify.ocr;

import android.app.Activity;

import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.network.model.NetworkEnv;

import java.util.concurrent.ExecutorService;

/**
 * Handed to the optional OCR module: what it may read of the session and how it reports back.
 */
public interface OcrResultCallback {
    void init();

    String getBizId();

    void updateOcrInfo(String name, String code);

    void updateFrontBitmap(byte[] bitDataFront);

    void updateBackBitmap(byte[] bitDataBack);

    Class<? extends Activity> getFaceVerifyClazz();

    void sendResAndExit(String errCode);

    ExecutorService getExecutorService();

    boolean needUseOss();

    OSSConfig getOSSConfig();

    NetworkEnv getNetworkEnv();

    ZIMUICustomListener getUiCustomListener();

    /**
     * Takes the same parameters as GatewayClient.ocrIdentify; the answer comes through the given
     * callback.
     */
    void ocrIdentify(NetworkEnv networkEnv, String imgBase64, String docName, boolean isFront,
                     ZimOcrIdentifyCallback callback);
}
