/*
 * Binds the face page's views from the activity's layout and turns each presenter call into a view
 * change: tips text, countdown digits, the camera container's height, the colour liveness
 * container's visibility and a message box overlay. Button presses go the other way, through
 * CloseCallBack and each box's MessageBoxCallBack. Every method touches views, so calls must come
 * on the UI thread.
 */
package com.alipay.face.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragmentCallBack.MessageBoxCallBack;
import com.alipay.face.ui.overlay.CommAlertOverlay;
import com.alipay.fintech.face.verify.R;

/**
 * The face page's built-in view over R.layout.activity_toyger.
 */
public class ToygerFragment implements IZimFragment {

    public final Activity mActivity;
    public final FrameLayout mCameraContainer;
    public final FrameLayout mPhotinusContainer;
    public final TextView mActionTips;
    public final TextView mPromptTips;
    public final TextView mCountdown;
    public final CommAlertOverlay mMessageBox;
    public CloseCallBack mCloseCallBack;

    /**
     * Views are looked up once here, so the activity must already have set its layout or the
     * fields are null.
     */
    public ToygerFragment(Activity activity) {
        mActivity = activity;
        mCameraContainer = (FrameLayout) activity.findViewById(R.id.toyger_camera_container);
        mPhotinusContainer = (FrameLayout) activity.findViewById(R.id.toyger_photinus_container);
        mActionTips = (TextView) activity.findViewById(R.id.toyger_action_tips);
        mPromptTips = (TextView) activity.findViewById(R.id.toyger_prompt_tips);
        mCountdown = (TextView) activity.findViewById(R.id.toyger_countdown);
        mMessageBox = (CommAlertOverlay) activity.findViewById(R.id.message_box_overlay);
        activity.findViewById(R.id.toyger_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCloseCallBack must be called before the close button can be pressed.
                mCloseCallBack.onClose();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Always false here.
        return false;
    }

    @Override
    public boolean hasShowMessageBox() {
        // The box counts as shown for as long as the overlay is visible.
        return mMessageBox.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isActive() {
        // False once the activity is finishing.
        return !mActivity.isFinishing();
    }

    @Override
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        mCloseCallBack = closeCallBack;
    }

    /** Keeps the preview's proportions; on a portrait screen it stands upright. */
    @Override
    public void onCameraSizeChanged(double width, double height) {
        ViewGroup.LayoutParams params = mCameraContainer.getLayoutParams();
        // Falls back to the screen width when the container has not been laid out yet.
        int shownWidth = mCameraContainer.getWidth() > 0 ? mCameraContainer.getWidth()
                : mActivity.getResources().getDisplayMetrics().widthPixels;
        boolean portrait = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Height follows the preview's ratio. For a 640x480 preview in a 1080-wide container,
        // portrait gives 1080*640/480 = 1440, landscape gives 1080*480/640 = 810.
        params.height = (int) (shownWidth * (portrait ? Math.max(width, height) / Math.min(width, height)
                : Math.min(width, height) / Math.max(width, height)));
        mCameraContainer.setLayoutParams(params);
    }

    @Override
    public boolean onMessageBoxShow(String title, String message, String okText, String cancelText,
                                    final MessageBoxCallBack callBack) {
        mMessageBox.setTitleText(title);
        mMessageBox.setMessageText(message);
        mMessageBox.setConfirmText(okText);
        // Two buttons only when cancel text is given. A null cancelText leaves the cancel label as
        // it was.
        mMessageBox.setButtonType(cancelText != null);
        if (cancelText != null) {
            mMessageBox.setCancelText(cancelText);
        }
        // Each call replaces the listener, so only the latest box's callback fires.
        mMessageBox.setCommAlertOverlayListener(new CommAlertOverlay.CommAlertOverlayListener() {
            @Override
            public void onConfirm() {
                callBack.onOK();
            }

            @Override
            public void onCancel() {
                callBack.onCancel();
            }
        });
        mMessageBox.setVisibility(View.VISIBLE);
        // Always true, so the presenter never falls back to a box of its own.
        return true;
    }

    @Override
    public void onRetry(int retryCount) {
        // Clears both tips; the retry count is not shown.
        onFaceTipsUpdateFace("", "");
    }

    @Override
    public void onTimeChanged(int left, int total) {
        // Only the seconds left are shown; total is not used.
        mCountdown.setText(String.valueOf(left));
    }

    @Override
    public void onVerifyBegin() {
        // INVISIBLE keeps the countdown's space in the layout, so other views do not shift.
        mCountdown.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onVerifyEnd() {
    }

    @Override
    public void onFaceTipsUpdateFace(String action, String prompt) {
        mActionTips.setText(action);
        mPromptTips.setText(prompt);
    }

    @Override
    public FrameLayout getPhotinusContainer() {
        return mPhotinusContainer;
    }

    @Override
    public FrameLayout getCameraContainer() {
        return mCameraContainer;
    }

    @Override
    public void onPhotinusBegin() {
        // Shown at the start of colour liveness and removed with GONE at its end, so its space
        // only counts while colours play.
        mPhotinusContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPhotinusColorUpdate(int color) {
    }

    @Override
    public void onPhotinusEnd() {
        mPhotinusContainer.setVisibility(View.GONE);
    }

    @Override
    public void onCameraPreviewBegin() {
    }

    @Override
    public void onCameraPreviewEnd() {
    }
}
