/*
 * Opens one camera, sizes and turns its preview, and forwards every frame with the chosen preview
 * size to an ICameraCallback such as ToygerPresenter. The surface may be ready before or after
 * init, so both init and surfaceCreated attach the preview display. Failures become ZcodeConstants
 * codes delivered through onError, and stopPreview, also run when the view leaves its window,
 * releases the camera.
 */
package com.alipay.face.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alipay.face.ToygerConst;

import java.util.List;

import faceverify.CameraConfig;

/**
 * Shows the camera preview and hands each preview frame to its callback. Errors reach the callback
 * from the main looper, after the caller has set it.
 */
public class CameraSurfaceView extends SurfaceView implements ICameraInterface, SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /**
     * Null before init and after stopPreview or a failed open.
     */
    public Camera mCamera;
    private ICameraCallback mCallback;
    /**
     * Taken from the camera after setting parameters, since the device may not apply the requested
     * size exactly.
     */
    private int previewWidth;
    private int previewHeight;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Opens the front (or back) camera and starts its preview, turned to the screen's rotation when
     * asked. A null previewSize takes the smallest one at least CameraConfig.minPreviewWidth wide.
     */
    public void init(Context context, boolean frontCamera, boolean followScreen, Camera.Size previewSize) {
        int facing = frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Stays -1 if no camera faces the asked way, including on a device with no cameras at all.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.getCameraInfo(index, info);
            if (info.facing == facing) {
                cameraId = index;
                break;
            }
        }
        if (cameraId == -1) {
            postError(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_NO_DEVICE);
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            // If the size list is empty, choosePreviewSize returns null and the device's default
            // preview size is kept.
            Camera.Size size = previewSize != null ? previewSize : choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setParameters(parameters);
            }
            Camera.Size used = mCamera.getParameters().getPreviewSize();
            previewWidth = used.width;
            previewHeight = used.height;
            if (followScreen) {
                // Display rotation constants run 0 to 3, so this gives 0, 90, 180 or 270 degrees.
                int degrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                // Front cameras are mirrored, so their angle is negated. For example, a front
                // sensor at 270 with the screen at 0 gives 90, and at 90 gives 0. A back sensor at
                // 90 with the screen at 0 gives 90.
                mCamera.setDisplayOrientation(frontCamera ? (360 - (info.orientation + degrees) % 360) % 360
                        : (info.orientation - degrees + 360) % 360);
            }
            // If the surface is not ready yet, surfaceCreated attaches it later.
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                mCamera.setPreviewDisplay(getHolder());
            }
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // Releases whatever was opened before the failure, so a later init can open the camera
            // again.
            stopPreview();
            postError(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_OPEN_FAILED);
        }
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size chosen = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            if (largest == null || size.width > largest.width) {
                largest = size;
            }
            // Picks the narrowest size that is at least the minimum width. With widths 320, 640
            // and 1280 and a minimum of 600, it picks 640.
            if (size.width >= CameraConfig.minPreviewWidth && (chosen == null || size.width < chosen.width)) {
                chosen = size;
            }
        }
        // If no size reaches the minimum, the widest one is used; with a minimum of 2000 in that
        // example, it picks 1280.
        return chosen != null ? chosen : largest;
    }

    public void setCameraCallback(ICameraCallback callback) {
        mCallback = callback;
    }

    public ICameraInterface getCameraInterface() {
        return this;
    }

    @Override
    public void stopPreview() {
        if (mCamera != null) {
            // The callback is removed before stopping so no frame arrives for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCallback != null && data != null) {
            mCallback.onPreviewFrame(data, previewWidth, previewHeight);
        }
    }

    private void postError(final String code) {
        // The callback is read only when the posted task runs, so one set right after init still
        // gets an early error; if none is set by then, the error is lost.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onError(code);
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                postError(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_STREAM_ERROR);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ensures the camera is released when the view is torn down, even if no one called
        // stopPreview.
        stopPreview();
        super.onDetachedFromWindow();
    }
}
