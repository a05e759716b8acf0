/*
 * Lets the face page's presenter drive the scan's view without knowing its widgets; ToygerFragment
 * is the implementation shown. The calls update camera and colour liveness containers, tips,
 * countdown and verify phases, or show message boxes whose buttons answer through
 * MessageBoxCallBack, while the close button answers through CloseCallBack.
 */
package com.alipay.face.api;

import android.widget.FrameLayout;

import com.alipay.face.api.IZimFragmentCallBack.MessageBoxCallBack;

/**
 * The face page's view, driven by its presenter.
 */
public interface IZimFragment {

    interface CloseCallBack {
        void onClose();
    }

    boolean onBackPressed();

    boolean hasShowMessageBox();

    boolean isActive();

    void setCloseCallBack(CloseCallBack closeCallBack);

    void onCameraSizeChanged(double width, double height);

    /** Shows a box; a null cancelText shows only the OK button. False when no box can be shown. */
    boolean onMessageBoxShow(String title, String message, String okText, String cancelText,
                             MessageBoxCallBack callBack);

    void onRetry(int retryCount);

    void onTimeChanged(int left, int total);

    void onVerifyBegin();

    void onVerifyEnd();

    void onFaceTipsUpdateFace(String action, String prompt);

    FrameLayout getPhotinusContainer();

    FrameLayout getCameraContainer();

    void onPhotinusBegin();

    void onPhotinusColorUpdate(int color);

    void onPhotinusEnd();

    void onCameraPreviewBegin();

    void onCameraPreviewEnd();
}
