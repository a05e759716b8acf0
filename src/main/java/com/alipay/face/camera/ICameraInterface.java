/*
 * Implemented by CameraSurfaceView, which releases its camera in stopPreview.
 */
package com.alipay.face.camera;

public interface ICameraInterface {
    /** Stops the preview and lets the camera go. */
    void stopPreview();
}
