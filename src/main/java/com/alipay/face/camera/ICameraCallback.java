package com.alipay.face.camera;

/**
 * Receives the preview of a CameraSurfaceView.
 */
public interface ICameraCallback {
    /** An NV21 preview frame of width x height. */
    void onPreviewFrame(byte[] data, int width, int height);

    /** A camera error code of ToygerConst.ZcodeConstants. */
    void onError(String code);
}
