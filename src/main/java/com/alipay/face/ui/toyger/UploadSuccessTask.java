/*
 * Runnable that calls onFilesUploadSuccess on the given presenter, starting the verify request on
 * whatever thread runs it.
 */
package com.alipay.face.ui.toyger;

public class UploadSuccessTask implements Runnable {
    public final FaceShowPresenter presenter;

    public UploadSuccessTask(FaceShowPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.onFilesUploadSuccess();
    }
}
