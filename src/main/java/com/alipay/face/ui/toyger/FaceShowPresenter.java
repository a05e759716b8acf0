/*
 * Drives one face-verification screen: it builds the camera preview and avatar views inside the
 * fragment's containers, starts the face service of ToygerPresenter.INSTANCE, and runs a countdown
 * that offers retries or ends in a timeout. uiControlHandler is handed to startFaceService and is
 * also used by this class; it turns numbered messages into tips, color flashes, completion or
 * error handling. On completion the preview stops. The face image, any color files and any verify
 * video are uploaded, and onFilesUploadSuccess then sends the verify request. Results, success
 * included, travel as codes through sendErrorCode to onErrorCode, which may show a message box and
 * then finishes the activity.
 */
package com.alipay.face.ui.toyger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alipay.face.ToygerConst;
import com.alipay.face.ToygerPresenter;
import com.alipay.face.api.IZimFragment;
import com.alipay.face.api.IZimFragment.CloseCallBack;
import com.alipay.face.api.IZimFragmentCallBack.MessageBoxCallBack;
import com.alipay.face.camera.CameraSurfaceView;
import com.alipay.face.camera.ICameraInterface;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.network.OssClientHelper;
import com.alipay.face.network.model.OCRInfo;
import com.alipay.face.network.model.ValidateParams;
import com.alipay.face.utils.CountdownUpdater;
import com.alipay.face.utils.MiscUtil;
import com.alipay.fintech.face.verify.R;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.toyger.face.ToygerFaceService;

import faceverify.CameraConfig;
import faceverify.FaceConfig;
import faceverify.FaceUtil;
import faceverify.GatewayClient;
import faceverify.NetworkManager;
import faceverify.ScanStats;
import faceverify.VerifyCallback;
import faceverify.WorkState;

public class FaceShowPresenter implements IPresenter {
    /**
     * Tip code that getPromptTitle maps to the photinus prompt. It sits apart from the tip codes 1
     * to 15 that are handled there.
     */
    public static final int TG_TIPS_DO_PHOTIUS = 100;

    /**
     * Joins a code and a sub-code into one message object in sendErrorCode, and onErrorCode splits
     * them again. Neither part may contain this sequence, or the split lands in the wrong place.
     */
    public static final String  CODE_SPLIT_SIGN    = "~_~";
    /**
     * Reset in initToyger once the face service starts. onFaceComplete logs the time elapsed since
     * then as the scan cost.
     */
    public      long                                faceScanStartTime     = System.currentTimeMillis();
    /**
     * Set when the presenter is built. onDestroy logs the time elapsed since then as the screen's
     * lifetime.
     */
    public      long                                activityStartTime     = System.currentTimeMillis();
    /**
     * Set by onPause and checked by onResume, so coming back to a paused screen ends the session
     * with ZCODE_USER_BACK. The retry box also reads it to pick its title.
     */
    public      boolean                             hasPaused             = false;
    /**
     * Counts the retries the user accepted. It is compared with the retry limit when the countdown
     * ends, and passed to the face service and the fragment.
     */
    public      int                                 faceScanRetryCnt      = 0;
    public      CountdownUpdater                    mCountDown;
    public      IZimFragment.CloseCallBack          closeCallBack;
    /**
     * Last action sent through message 914, or -1 before any was sent. updateUiShowAction sends
     * nothing when the new action equals it.
     */
    public      int                                 currentShowAction     = -1;
    public      IZimFragment                        mBizFragment;
    public      Activity                            mActivity;
    public      CameraSurfaceView                   mCameraSurfaceView;
    public      ImageView                           mAvatarView;
    public      FrameLayout                         mCameraContainer;
    public      FrameLayout                         mPhotinusContianer;
    public      View                                mPhotinusView;
    /**
     * Dispatches by message number on the thread whose looper created it. 904 is tips, 902
     * completion, 903 an error code string, 901 the camera size, 911, 912 and 913 are the start,
     * color and end of the color flash, 910 a new countdown, and 914 an action for the face
     * service. Returning true marks every message as handled, unknown numbers included.
     */
    public final Handler uiControlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 904:
                    showFaceTips(msg.arg1, msg.arg2, msg.peekData());
                    break;
                case 902:
                    onFaceComplete();
                    break;
                case 903:
                    onErrorCode((String) msg.obj);
                    break;
                case 901:
                    onCameraSizeChanged(msg.arg1, msg.arg2);
                    break;
                case 911:
                    startPhotinus();
                    break;
                case 912:
                    onChangePhotinusColor(msg.arg1);
                    break;
                // Ends the color flash: the countdown pauses, and the scaled face avatar covers
                // the preview. The fragment then learns that the flash ended and that verification
                // began.
                case 913:
                    if (mCountDown != null) {
                        mCountDown.pause();
                    }
                    showAvatar(true);
                    mBizFragment.onPhotinusEnd();
                    mBizFragment.onVerifyBegin();
                    break;
                case 910:
                    retryFaceScan();
                    break;
                // An exception from the face service is ignored, and currentShowAction is updated
                // either way.
                case 914:
                    ToygerFaceService faceService = ToygerPresenter.INSTANCE.faceService;
                    if (faceService != null) {
                        try {
                            faceService.setUiShowAction(msg.arg1);
                        } catch (Exception e) {
                        }
                    }
                    currentShowAction = msg.arg1;
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    public      WorkState       prevWorkState   = null;

    /**
     * Only stores the fragment and the activity. The views and the face service are set up by
     * onViewAttach.
     */
    @Override
    public void onCreate(IZimFragment bizFragment, Activity activity) {
        mBizFragment = bizFragment;
        mActivity = activity;
    }

    /**
     * A resume that follows a pause is treated as the user leaving: it is logged and
     * ZCODE_USER_BACK is sent as the result. On a resume with no prior pause, hasPaused is false
     * and nothing happens.
     */
    @Override
    public void onResume() {
        if (hasPaused) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "pressBackClose");
            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_USER_BACK);
        }
        hasPaused = false;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {
        hasPaused = true;
    }

    @Override
    public void onStop() {

    }

    /**
     * Tears down in this order: the countdown, the face service (errors ignored), the frame
     * thread, the verify video writer, then the upload client. Last it logs how long the screen
     * lived.
     */
    @Override
    public void onDestroy() {
        if (mCountDown != null) {
            mCountDown.cleanup();
        }
        ToygerPresenter toygerPresenter = ToygerPresenter.INSTANCE;
        if (toygerPresenter.faceService != null) {
            try {
                toygerPresenter.faceService.release();
            }  catch (Exception e) {
            }
        }
        toygerPresenter.quitThread(toygerPresenter.frameThread);
        toygerPresenter.closeVideo(toygerPresenter.verifyVideoWriter);
        OssClientHelper.getInstance().release();
        String timeCost = Long.toString((System.currentTimeMillis() - activityStartTime));
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "destroyToygerActivity", "timeCost", timeCost);
    }

    /**
     * Returns true in every path, so the activity does not handle back itself. The fragment gets
     * the first chance, an open box swallows the key, and otherwise the exit confirmation box is
     * shown.
     */
    @Override
    public boolean onBackPressed() {
        if (mBizFragment.onBackPressed()) {
            return true;
        }

        if (mBizFragment.hasShowMessageBox()) {
            return true;
        }

        // closeCallBack is still null when onViewAttach has not run.
        if (closeCallBack == null) {
            closeCallBack = getCloseCallBack();
        }
        closeCallBack.onClose();

        return true;
    }

    @Override
    public boolean isViewActive() {
        return mBizFragment.isActive();
    }

    /**
     * Sets up the whole scan: it installs the close callback on the fragment, then calls
     * initToyger, which creates the views, starts the preview and the face service, and begins the
     * first countdown.
     */
    @Override
    public void onViewAttach(IZimFragment bizFragment, Activity activity) {
        mBizFragment = bizFragment;
        mActivity = activity;

        closeCallBack = getCloseCallBack();
        bizFragment.setCloseCallBack(closeCallBack);
        initToyger();
    }

    /**
     * Builds a callback that asks for confirmation. Only OK ends the session with ZCODE_USER_BACK,
     * and cancel leaves the scan running. Because the box goes through showMessageBox, the scan is
     * paused while the box is up and resumed on either button.
     */
    public CloseCallBack getCloseCallBack() {
        return new CloseCallBack() {
            @Override
            public void onClose() {
                showMessageBox(getString(R.string.message_box_title_exit_tip),
                        getString(R.string.message_box_message_exit_tip),
                        getString(R.string.message_box_btn_ok_tip),
                        getString(R.string.message_box_btn_cancel_tip),
                        new MessageBoxCallBack() {
                            @Override
                            public void onOK() {
                                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "pressCloseButton");
                                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_USER_BACK);
                            }

                            @Override
                            public void onCancel() {

                            }
                        }
                 );
            }
        };
    }

    /**
     * The camera view must exist before startPreview runs and before its camera interface is
     * handed to startFaceService. If the face service fails to start, ZCODE_INIT_TOYGER_ERROR is
     * sent and no countdown begins. On success the retry count and the scan timer reset, and
     * retryFaceScan starts the first countdown.
     */
    public void initToyger() {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "faceScan", "status", "start preview");
        FaceUtil.hook(-11706411, null);
        ToygerPresenter toygerPresenter = ToygerPresenter.INSTANCE;
        if (toygerPresenter != null) {
            initCameraView();
            startPreview();
            if (mCameraSurfaceView == null || !toygerPresenter.startFaceService(mActivity, uiControlHandler, mCameraSurfaceView.getCameraInterface())) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "faceScan", "status", "init toyger presenter fail");
                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_INIT_TOYGER_ERROR);
                return;
            }

            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "faceScan", "status", "faceScan init Success");
            faceScanRetryCnt = 0;
            faceScanStartTime = System.currentTimeMillis();
            retryFaceScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void sendErrorCode(String code) {
        sendErrorCode(code, null);
    }

    /**
     * A code does not act directly: it goes to the handler as message 903, so onErrorCode runs on
     * the handler's thread whatever thread calls this. For example, code "X" with sub-code "Y"
     * travels as "X~_~Y".
     */
    public void sendErrorCode(String code, String subCode) {
        Message message = Message.obtain();
        message.what = 903;
        if (subCode != null) {
            code = code + CODE_SPLIT_SIGN + subCode;
        }
        message.obj = code;
        uiControlHandler.sendMessage(message);
    }

    /**
     * Sorts codes into a network box, a system-error box and a not-supported box. Each box's OK
     * runs callBack after showMessageBox has resumed the scan.
     */
    public boolean showErrorMsgBox(final String code, final MessageBoxCallBack callBack) {
        // Matching is case-insensitive and each box has only an OK button. A false return means
        // no box was shown (the code has none, or another box is up), and the caller must finish
        // on its own.
        if (code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NET_OVER_RATE_LIMIT)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NET_UPLOAD_IMAGE_ERROR)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NET_VERIFY_ERROR)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NETWORK_TIMEOUT)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NETWORK_ERROR)) {
            return showMessageBox(getString(R.string.message_box_title_network),
                    getString(R.string.message_box_message_network),
                    getString(R.string.message_box_btn_ok_tip),
                    null, callBack);
        }

        if (code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_INIT_TOYGER_ERROR)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_LIVENESS_ERROR)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_MODEL_LOAD_ERROR)) {
            return showMessageBox(getString(R.string.message_box_title_sys_error),
                    getString(R.string.message_box_message_sys_error),
                    getString(R.string.message_box_btn_ok_tip),
                    null, callBack);
        }

        if (code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_NO_DEVICE)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_OPEN_FAILED)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_STREAM_ERROR)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NO_FRANT_CAMERA)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_OS_VERSION_LOW)
                || code.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_UNSUPPORTED_CPU)) {
            return showMessageBox(getString(R.string.message_box_title_not_support),
                    getString(R.string.message_box_message_not_support),
                    getString(R.string.message_box_btn_ok_tip),
                    null, callBack);
        }

        // Codes outside the three groups get no box.
        return false;
    }

    /**
     * The handler's int arguments arrive widened to double. Nothing happens until the camera view
     * exists.
     */
    public void onCameraSizeChanged(double width, double height) {
        if (mCameraSurfaceView != null) {
            mBizFragment.onCameraSizeChanged(width, height);
            // A transparent background uncovers the preview once its size is known.
            mCameraSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns false without showing anything when a box is already up or the fragment declines to
     * show one. When a box is shown, the scan pauses, and either button resumes it before the
     * caller's callback runs. A callback that ends the session therefore runs with the earlier
     * work state already restored.
     */
    public boolean showMessageBox(String title, String message, String okBtnStr, String cancelBtnStr, final MessageBoxCallBack callBack) {
        if (mBizFragment.hasShowMessageBox()) {
            return false;
        }
        MessageBoxCallBack callBackInner = new MessageBoxCallBack() {
            @Override
            public void onOK() {
                pauseFaceScanProcess(false);
                if (callBack != null) {
                    callBack.onOK();
                }
            }

            @Override
            public void onCancel() {
                pauseFaceScanProcess(false);
                if (callBack != null) {
                    callBack.onCancel();
                }
            }
        };

        if (mBizFragment.onMessageBoxShow(title, message, okBtnStr, cancelBtnStr, callBackInner)) {
            pauseFaceScanProcess(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a countdown of 20 by default, or of the collection config's value when that value is
     * positive. Each tick updates the fragment's timer against the full length. At zero the user
     * is offered a retry, or only a timeout once the retry limit is reached. Accepting a retry
     * posts message 910, which calls this method again.
     */
    public void retryFaceScan() {
        int countTime = 20;
        FaceConfig config = ToygerPresenter.INSTANCE.getFaceConfig();
        if (config != null && config.getColl() != null && config.getColl().g > 0) {
            countTime = config.getColl().g;
        }

        // Copied to a final local so that the anonymous callback can read it.
        final int countTime1 = countTime;
        mCountDown = CountdownUpdater.startCountDown(countTime, new CountdownUpdater.Callback() {
            @Override
            public void onCountdownCompleted() {
                // The countdown may call back on another thread. The call is then reposted to the
                // handler and runs this method again there, where the looper check passes.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCountdownCompleted();
                        }
                    });
                    return;
                }

                WorkState workState = ToygerPresenter.INSTANCE.workState;
                // A timeout after the face is completed, or during WorkState.PHOTINUS, is ignored,
                // so no retry box appears once capture has moved on.
                if (WorkState.FACE_COMPLETED == workState || WorkState.PHOTINUS == workState) {
                    return;
                }

                // The retry limit is 4 without config, otherwise the config's field. With a limit
                // of 4, the user accepts retries while faceScanRetryCnt goes from 0 to 4, and the
                // next timeout, with the count at 4, offers only the timeout box.
                final int maxRetry;
                FaceConfig config = ToygerPresenter.INSTANCE.getFaceConfig();
                if (config == null || config.getColl() == null) {
                    maxRetry = 4;
                } else {
                    maxRetry = config.getColl().a;
                }

                if (faceScanRetryCnt >= maxRetry) {
                    // This box has only an OK button, and OK ends the session with
                    // ZCODE_OVER_TIME.
                    showMessageBox(getString(R.string.message_box_title_retry_face_scan_time_out),
                            getString(R.string.message_box_message_retry_face_scan_time_out),
                            getString(R.string.message_box_message_btn_retry_ok_time_out),
                            null,
                            new MessageBoxCallBack() {
                                @Override
                                public void onOK() {
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                                            "faceScan", "status", "time out, not success");
                                    sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_OVER_TIME);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    int titleResId = R.string.message_box_title_retry_face_scan;
                    // A pause that has not yet been followed by a resume switches the title to the
                    // operation-failed text.
                    if (hasPaused) {
                        titleResId = R.string.message_box_title_operation_fail;
                    }
                    showMessageBox(getString(titleResId),
                            getString(R.string.message_box_message_retry_face_scan),
                            getString(R.string.message_box_btn_retry_ok),
                            null,
                            new MessageBoxCallBack() {
                                @Override
                                public void onOK() {
                                    FaceUtil.onUserRetry();
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                                            "faceScan", "status", "time out, user retry:" + faceScanRetryCnt + ScanStats.INSTANCE.logText());
                                    // The count rises before the face service and the fragment are
                                    // told, so they see the new number: 1 on the first retry.
                                    faceScanRetryCnt += 1;
                                    ScanStats.INSTANCE.countRetry();
                                    ScanStats.INSTANCE.restartTimer();
                                    ToygerFaceService faceService = ToygerPresenter.INSTANCE.faceService;
                                    if (faceService != null) {
                                        try {
                                            faceService.retry(faceScanRetryCnt);
                                        } catch (Exception e) {
                                        }
                                    }
                                    mBizFragment.onRetry(faceScanRetryCnt);
                                    // The new countdown starts through the handler rather than by
                                    // a direct call from inside this callback.
                                    uiControlHandler.sendEmptyMessage(910);
                                }

                                @Override
                                public void onCancel() {
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                                            "faceScan", "status", "time out, user back");
                                    sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_OVER_TIME);
                                }
                            });

                }

            }

            @Override
            public void onCountDownUpdate(final int countdown) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    uiControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCountDownUpdate(countdown);
                        }
                    });
                    return;
                }
                // Passes both the remaining value and the full length, for example 15 of 20.
                mBizFragment.onTimeChanged(countdown, countTime1);
            }
        });
    }

    private void pauseFaceScanProcess(boolean isPause) {
        // A second pause while already in WorkState.PAUSE only stops the countdown. That way
        // prevWorkState keeps the state from before the first pause, and resuming does not restore
        // PAUSE itself.
        if (isPause && ToygerPresenter.INSTANCE.workState == WorkState.PAUSE) {
            if (mCountDown != null) {
                mCountDown.pause();
            }
        } else if (isPause) {
            if (mCountDown != null) {
                mCountDown.pause();
            }
            // Whatever setWorkState returns is kept in prevWorkState, and a later resume restores
            // it.
            prevWorkState = ToygerPresenter.INSTANCE.setWorkState(WorkState.PAUSE);
        } else {
            if (mCountDown != null) {
                mCountDown.resume();
            }
            ToygerPresenter.INSTANCE.setWorkState(prevWorkState);
        }
    }

    /**
     * Splits a joined code at the separator: "X~_~Y" gives code X and sub-code Y. An empty code
     * becomes ZCODE_SYSTEM_EXC. The fragment is told that verification ended before any box is
     * shown.
     */
    private void onErrorCode(String code) {
        String subCode = "";
        if (code.contains(CODE_SPLIT_SIGN)) {
            // The -1 limit keeps trailing empty parts, so "X~_~" still yields two parts and index
            // 1 exists.
            String[] codeList = code.split(CODE_SPLIT_SIGN, -1);
            code = codeList[0];
            subCode = codeList[1];
        }

        if (TextUtils.isEmpty(code)) {
            code = ToygerConst.ZcodeConstants.ZCODE_SYSTEM_EXC;
        }

        mBizFragment.onVerifyEnd();
        // Code "3003" or a false ToygerPresenter.INSTANCE.messageBoxEnabled skips the message boxes
        // and finishes at once with the sub-code. The box path finishes with an empty sub-code.
        boolean hasCamera2Permission = !code.equals("3003");
        if (ToygerPresenter.INSTANCE.messageBoxEnabled && hasCamera2Permission) {
            final String errcode = code;
            // If the code has no box, or another box is already up, the result goes out at once.
            // Otherwise only the box's OK sends it.
            if (!showErrorMsgBox(code, new MessageBoxCallBack() {
                @Override
                public void onOK() {
                    sendResponseAndFinish(errcode, "");
                }

                @Override
                public void onCancel() {

                }
                })) {
                sendResponseAndFinish(code, "");
            }
        } else {
            sendResponseAndFinish(code, subCode);
        }
    }

    private void sendResponseAndFinish(String zcode, String subCode) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ToygerActivityClose", "errCode", zcode);
        ToygerPresenter.INSTANCE.sendResult(zcode, subCode);
        // The activity finishes right after the result is handed to ToygerPresenter.INSTANCE.
        mActivity.finish();
    }

    /**
     * Runs once the face service reports completion. It logs the scan cost and stops the preview.
     * It also cleans up the countdown so no timeout follows, then finishes the verify video and
     * starts the upload chain that ends in the verify request.
     */
    private void onFaceComplete() {
        long costTime = System.currentTimeMillis() - faceScanStartTime;
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                "faceScanCost", "cost", String.valueOf(costTime));
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                "faceScan", "status", "face completed");
        stopPreview();
        if (mCountDown != null) {
            mCountDown.cleanup();
        }
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                "uploadFaceImage", "status", "start upload face image");
        ToygerPresenter.INSTANCE.finishVerifyVideo();
        uploadOss();
    }

    // Maps a tip code to the action shown by the face service; tip 0 keeps the current action.
    private void updateUiShowAction(int tipsType) {
        int action;
        switch (tipsType) {
            case 0:
                action = currentShowAction;
                break;
            case 11:
                action = 1;
                break;
            case 14:
                action = 2;
                break;
            case 15:
                action = 3;
                break;
            case 17:
                action = 5;
                break;
            default:
                action = 0;
                break;
        }

        // An unchanged action sends nothing, so repeated tips do not flood the handler.
        if (currentShowAction == action) {
            return;
        }
        currentShowAction = action;

        // Only the latest pending action survives, because any 914 still queued is dropped. A
        // change to action 0 is sent at once and other actions after 100 ms. Action 1 followed
        // within 100 ms by action 0 therefore leaves only 0 delivered.
        uiControlHandler.removeMessages(914);
        Message msg = Message.obtain(uiControlHandler);
        msg.what = 914;
        msg.arg1 = currentShowAction;
        uiControlHandler.sendMessageDelayed(msg, currentShowAction == 0 ? 0 : 100);
    }

    /**
     * Hides the avatar, or shows a scaled, rotated copy of ToygerPresenter.INSTANCE.faceBitmap
     * over the preview.
     */
    private void showAvatar(boolean isShow) {
        if (mAvatarView != null) {
            if (!isShow) {
                mAvatarView.setVisibility(View.GONE);
            } else {
                mAvatarView.setVisibility(View.VISIBLE);
                Bitmap source = ToygerPresenter.INSTANCE.faceBitmap;
                Bitmap face = null;
                if (source != null) {
                    // Draw a copy at one sixth of the size before handing it on
                    Bitmap small = null;
                    try {
                        // A 1200x1600 face gives a 200x266 bitmap, since the int cast truncates
                        // 266.67. The canvas scale matches the one-sixth size, so the whole source
                        // fits. ARGB_4444 uses half the memory of ARGB_8888.
                        small = Bitmap.createBitmap((int) (source.getWidth() / 6.0f),
                                (int) (source.getHeight() / 6.0f), Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(small);
                        canvas.scale(0.16666667f, 0.16666667f);
                        Paint paint = new Paint();
                        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                        canvas.drawBitmap(source, 0.0f, 0.0f, paint);
                        face = FaceUtil.rotate(small, 1, true);
                    } catch (OutOfMemoryError e) {
                        face = small;
                    }
                }

                if (face != null) {
                    mAvatarView.setImageBitmap(face);
                }
            }
        }
    }

    /**
     * Needs the face JPEG and the OSS config, and a missing one of these ends the session with its
     * own code. generateOSSContent queues the files before the upload starts, and onFinish leads
     * on to verification.
     */
    public void uploadOss() {
        byte[] imageData = ToygerPresenter.INSTANCE.getFaceImageJpeg();
        if (imageData == null) {
            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_FACE_IMAGE_ERROR);
            return;
        }

        OSSConfig ossConfig = ToygerPresenter.INSTANCE.ossConfig;
        if (ossConfig == null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR,
                    "uploadFaceImage", "status", "false", "errMsg", "ossConfig is invalid");
            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
            return;
        }

        OssClientHelper.getInstance().init();
        generateOSSContent(imageData, ossConfig);
        OssClientHelper.getInstance().startUploadFiles(ToygerPresenter.INSTANCE.context, ossConfig.OssEndPoint,
                ossConfig.AccessKeyId, ossConfig.AccessKeySecret, ossConfig.SecurityToken,
                new OssClientHelper.OssClientUploadListener() {
                    @Override
                    public boolean onUploadSuccess(final int index, String key, String fileName) {
                        return true;
                    }

                    @Override
                    public boolean onUploadError(int index, String key, String fileName, String errMsg) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ossUploadFileError",
                                "idx", "" + index, "fileName", fileName, "errMsg", errMsg);
                        // An invalid access key gets its own code before the per-index mapping in
                        // onOSSUploadError.
                        if ("InvalidAccessKeyId".equalsIgnoreCase(errMsg)) {
                            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_OSS_TOKEN_INVALID);
                            return false;
                        }
                        return onOSSUploadError(index, fileName, errMsg);
                    }

                    @Override
                    public void onFinish(int processCount, int totalCount) {
                        onOSSUploadFinish(processCount, totalCount);
                    }
                });
    }

    /**
     * Scene 0 shows the common hint only while a tip is active, and scenes 1 to 3 always show
     * their text. Any other scene gives an empty string.
     */
    public String getActionTitle(int tipCode, int validateScene) {
        String actionHint = "";
        switch (validateScene) {
            case 0:
                if (tipCode != 0) {
                    actionHint = getString(R.string.face_comm_tips_text);
                }
                break;
            case 1:
                actionHint = getString(R.string.face_comm_tips_text);
                break;
            case 2:
                actionHint = getString(R.string.static_message_left_yaw_liveness);
                break;
            case 3:
                actionHint = getString(R.string.static_message_right_yaw_liveness);
                break;
        }

        return actionHint;
    }

    /**
     * Codes 5 and 6 share one prompt. Code 0, code 13 and any unlisted code give an empty string.
     */
    public String getPromptTitle(int tipCode) {
        String promptTitle = "";

        switch (tipCode) {
            case 1:
                promptTitle = getString(R.string.no_face);
                break;
            case 2:
                promptTitle = getString(R.string.distance_too_far);
                break;
            case 3:
                promptTitle = getString(R.string.distance_too_close);
                break;
            case 4:
                promptTitle = getString(R.string.face_not_in_center);
                break;
            case 5:
            case 6:
                promptTitle = getString(R.string.bad_pitch);
                break;
            case 7:
                promptTitle = getString(R.string.is_moving);
                break;
            case 8:
                promptTitle = getString(R.string.bad_brightness);
                break;
            case 9:
                promptTitle = getString(R.string.bad_quality);
                break;
            case 10:
                promptTitle = getString(R.string.bad_eye_openness);
                break;
            case 11:
                promptTitle = getString(R.string.blink_openness);
                break;
            case 12:
                promptTitle = getString(R.string.stack_time);
                break;
            case 14:
                promptTitle = getString(R.string.left_yaw_guide);
                break;
            case 15:
                promptTitle = getString(R.string.right_yaw_guide);
                break;
            case TG_TIPS_DO_PHOTIUS:
                promptTitle = getString(R.string.topText_do_photinus);
                break;
            default:
                break;
        }
        return promptTitle;
    }

    /**
     * Verification starts only when the processed count reaches the total, so an earlier partial
     * callback does nothing.
     */
    public void onOSSUploadFinish(int processCount, int totalCount) {
        if (processCount == totalCount) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ossUploadFileSuccess",
                    "count", totalCount + "");
            onFilesUploadSuccess();
        }
    }

    /**
     * Maps the upload index to an error code: 0 is the face image, 1 and 2 the color files, 5 the
     * verify video, the same indexes generateOSSContent uses. Any other index sends an empty code,
     * which onErrorCode turns into ZCODE_SYSTEM_EXC.
     */
    public boolean onOSSUploadError(int index, String fileName, String errMsg) {
        String zcode = "";
        if (index == 0) {
            zcode = ToygerConst.ZcodeConstants.ZCODE_NET_UPLOAD_IMAGE_ERROR;
        } else if (1 == index) {
            zcode = ToygerConst.ZcodeConstants.ZCODE_NET_UPLOAD_PHOTINUS_META_ERROR;
        } else if (2 == index) {
            zcode = ToygerConst.ZcodeConstants.ZCODE_NET_UPLOAD_PHOTINUS_VIDEO_ERROR;
        } else if (5 == index) {
            zcode = ToygerConst.ZcodeConstants.ZCODE_NET_UPLOAD_VERIFY_VIDEO_ERROR;
        }
        sendErrorCode(zcode);
        return false;
    }

    /**
     * Queues up to four uploads under fixed indexes: 0 the face JPEG, 1 and 2 the color info and
     * color video, 5 the verify video. generateVerifyContent and onOSSUploadError look up these
     * same indexes, so all three must stay in step.
     */
    public void generateOSSContent(byte[] mImageData, OSSConfig ossConfig) {
        OssClientHelper.getInstance().addUploadFile(0, ossConfig.BucketName, ossConfig.FileNamePrefix + "_0.jpeg", mImageData);

        if (ToygerPresenter.INSTANCE.hasPhotinusFiles) {
            byte[] colorInfo = MiscUtil.readFileContent(ToygerPresenter.INSTANCE.photinusColorInfoPath);
            byte[] colorVideo = MiscUtil.readFileContent(ToygerPresenter.INSTANCE.photinusColorVideoPath);

            if (colorInfo == null || colorVideo == null) {
                // If either color file cannot be read, ToygerPresenter.INSTANCE.hasPhotinusFiles is
                // cleared so generateVerifyContent does not refer to files 1 and 2.
                ToygerPresenter.INSTANCE.hasPhotinusFiles = false;
            } else {
                OssClientHelper.getInstance().addUploadFile(1,
                        ossConfig.BucketName, MiscUtil.genOssFileName(ossConfig.FileNamePrefix, "colorinfo", "json"), colorInfo);
                OssClientHelper.getInstance().addUploadFile(2,
                        ossConfig.BucketName, MiscUtil.genOssFileName(ossConfig.FileNamePrefix, "colorvideo", "mp4"), colorVideo);
            }
        }

        String videoFilePath = ToygerPresenter.INSTANCE.verifyVideoPath;
        byte[] videoData;
        // The video must be longer than two bytes so that its first two bytes can be checked.
        if (ToygerPresenter.INSTANCE.hasVerifyVideo && videoFilePath != null
                && !TextUtils.isEmpty(videoFilePath)
                && (videoData = MiscUtil.readFileContent(videoFilePath)) != null && videoData.length > 2
            ) {
            String suffix = "mp4";
            // A file that starts with "PK", the zip signature, is uploaded as zip; any other file
            // goes up as mp4.
            if (videoData[0] == 'P' && videoData[1] == 'K') {
                suffix = "zip";
            }

            OssClientHelper.getInstance().addUploadFile(5,
                    ossConfig.BucketName, MiscUtil.genOssFileName(ossConfig.FileNamePrefix, "verifyvideo", suffix), videoData);
        }
    }

    /**
     * Builds the request from ToygerPresenter.INSTANCE state and the names the upload client gave
     * each index. Color file paths get a "/bucket/" prefix, but the face key does not. With bucket
     * "b" and name "n", the color info path becomes "/b/n".
     */
    public ValidateParams generateVerifyContent() {
        ToygerPresenter toygerPresenter = ToygerPresenter.INSTANCE;
        String zimId = toygerPresenter.zimId;
        ToygerFaceAttr faceAttr = toygerPresenter.faceAttr;
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                "startNetVerify", "status", "start net verify");
        String zimmedia = "";
        String md5 = "";
        if (ToygerPresenter.INSTANCE.hasVerifyVideo) {
            if (TextUtils.isEmpty(ToygerPresenter.INSTANCE.verifyVideoPath)) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR,
                        "makeVideo", "status", "false");
            } else {
                // The video md5 and the name of upload 5 are sent only when
                // ToygerPresenter.INSTANCE.hasVerifyVideo is set and the video path is not empty.
                md5 = MiscUtil.getFileMd5(ToygerPresenter.INSTANCE.verifyVideoPath);

                zimmedia = OssClientHelper.getInstance().getUploadFileName(5);
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                        "makeVideo", "status", "true");
            }
        }

        // Without OSS config the prefix stays "/".
        String prefix = "/";
        OSSConfig ossConfig = ToygerPresenter.INSTANCE.ossConfig;
        if (ossConfig != null) {
            prefix = prefix + ossConfig.BucketName + "/";
        }

        String imgKey = OssClientHelper.getInstance().getUploadFileName(0);
        String colorinfo = "";
        String colorvideo = "";
        if (ToygerPresenter.INSTANCE.hasPhotinusFiles) {
            colorinfo = prefix + OssClientHelper.getInstance().getUploadFileName(1);
            colorvideo = prefix + OssClientHelper.getInstance().getUploadFileName(2);
        }

        OCRInfo ocrInfo = ToygerPresenter.INSTANCE.ocrInfo;

        ValidateParams validateParams = new ValidateParams();
        validateParams.setEnv(ToygerPresenter.INSTANCE.networkEnv).setZimId(zimId)
                .setMetaInfo(ToygerPresenter.INSTANCE.metaInfo)
                .setOssVerifyVideo(zimmedia).setOssVerifyVideoMd5(md5).setOssFaceFile(imgKey)
                .setOssPhotinusMetaFile(colorinfo).setOssPhotinusVideoFile(colorvideo);

        byte[] imageBytes = ToygerPresenter.INSTANCE.getFaceImageJpeg();

        // An empty JPEG leaves the bitmap null.
        Bitmap faceImgBmp = null;
        if (imageBytes.length != 0) {
            faceImgBmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        validateParams.setFaceImage(faceImgBmp)
                .setFaceImage(ToygerPresenter.INSTANCE.getFaceImageJpeg())
                .setFaceAttr(faceAttr)
                .setOcrInfo(ocrInfo).setFaceInfo(ToygerPresenter.INSTANCE.faceInfo);

        return validateParams;
    }

    /**
     * Sends the verify request and turns each callback into a code through sendErrorCode. Success
     * sends the success code, and a failed match sends ZCODE_VERIFY_FAIL_PREFIX plus the sub-code.
     * An error sends ZCODE_NET_VERIFY_ERROR, a server error sends the server's own code, and a
     * next-verify call sends its time joined with its sub-code.
     */
    public void onFilesUploadSuccess() {
        ValidateParams validateParams = generateVerifyContent();

        ((GatewayClient) NetworkManager.instance).verify(validateParams, new VerifyCallback() {
            @Override
            public void onSuccess() {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO,
                        "netVerifyRes", "status", "success", "verify", "success");
                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_VERIFY_SUCCESS);
            }

            @Override
            public void onValidateFail(String retCodeSub, String retMessageSub, String result) {
                String msg = "Face Compare onValidateFail, retCodeSub=" + retCodeSub + " retMessageSub=" + retMessageSub + " srvRes=" + result;
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netVerifyRes",
                        "status", "success", "verify", "false", "msg", msg);
                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_VERIFY_FAIL_PREFIX + retCodeSub);
            }

            @Override
            public void onError(String subCode, String subMsg) {
                String msg = "Face Compare onError, code=" + subCode + " errMsg=" + subMsg;
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "netVerifyRes",
                        "status", "fail", "msg", msg);
                ((GatewayClient) NetworkManager.instance).recordVerifyError(subCode);
                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_VERIFY_ERROR);
            }

            @Override
            public void onServerError(String errorCode, String errMsg) {
                String msg = "Server Internal onError, code=" + errorCode + " errMsg=" + errMsg;
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "netVerifyRes",
                        "status", "fail", "msg", msg);
                sendErrorCode(errorCode);
            }

            // The time becomes the code and the sub-code travels after the separator, so
            // onErrorCode receives both: 3 with sub-code "S" becomes "3~_~S".
            public void onNextVerify(int verifyNextTime, String subCode) {
                sendErrorCode("" + verifyNextTime, subCode);
            }
        });
    }

    /**
     * Called for message 904 with the tip code and type. It updates both titles, then the action
     * for the face service.
     */
    public void showFaceTips(int tipCode, int tipType, Bundle bundle) {
        String promptTitle = getPromptTitle(tipCode);
        String actionTitle = getActionTitle(tipCode, tipType);

        mBizFragment.onFaceTipsUpdateFace(actionTitle, promptTitle);
        updateUiShowAction(tipCode);
    }

    /**
     * Creates the full-size color view once, and later calls return true at once. Returns false
     * when the fragment has no container, and then onChangePhotinusColor only informs the
     * fragment.
     */
    public boolean initPhotinusView() {
        if (mPhotinusView != null) {
            return true;
        }

        mPhotinusContianer = mBizFragment.getPhotinusContainer();

        if (mPhotinusContianer == null) {
            return false;
        }

        mPhotinusContianer.setVisibility(View.VISIBLE);
        mPhotinusView = new View(mActivity, null);
        mPhotinusContianer.addView(mPhotinusView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    /**
     * The fragment is told the flash began whether or not initPhotinusView succeeded.
     */
    public void startPhotinus() {
        initPhotinusView();
        mBizFragment.onPhotinusBegin();
    }

    public void onChangePhotinusColor(int color) {
        if(mPhotinusView!=null) {
            mPhotinusView.setBackgroundColor(color);
        }
        mBizFragment.onPhotinusColorUpdate(color);
    }

    /**
     * Hides the avatar, shows the preview, and registers ToygerPresenter.INSTANCE as the camera
     * callback so frames reach it. Needs the view that initCameraView creates. The minimum preview
     * width is a global setting, so it is set before init for this camera to use it.
     */
    public void startPreview() {
        showAvatar(false);
        ToygerPresenter toygerPresenter = ToygerPresenter.INSTANCE;
        if (toygerPresenter != null) {
            mCameraSurfaceView.setVisibility(View.VISIBLE);
            CameraConfig.minPreviewWidth = 600;
            mCameraSurfaceView.init(mActivity, true, true, null);
            mCameraSurfaceView.setCameraCallback(ToygerPresenter.INSTANCE);
        }
        mBizFragment.onCameraPreviewBegin();
    }

    /**
     * Works when the camera view is absent; the fragment is told the preview ended either way.
     */
    public void stopPreview() {
        ICameraInterface mCameraInterface = mCameraSurfaceView == null ? null : mCameraSurfaceView.getCameraInterface();
        if (mCameraInterface != null) {
            mCameraInterface.stopPreview();
        }
        mBizFragment.onCameraPreviewEnd();
    }

    /**
     * Creates the views once. The avatar is added after the preview, so the FrameLayout draws it
     * on top, and it stays hidden until showAvatar. Returns false when the fragment gives no
     * container, and then mCameraSurfaceView stays null.
     */
    public boolean initCameraView() {
        if (mCameraSurfaceView != null) {
            return true;
        }

        mCameraContainer = mBizFragment.getCameraContainer();
        if (mCameraContainer == null) {
            return false;
        }

        mCameraContainer.setVisibility(View.VISIBLE);
        mCameraSurfaceView = new CameraSurfaceView(mActivity, null);
        mAvatarView = new ImageView(mActivity, null);
        mAvatarView.setVisibility(View.GONE);
        mAvatarView.setScaleType(ImageView.ScaleType.FIT_XY);

        mCameraContainer.addView(mCameraSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mCameraContainer.addView(mAvatarView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    /**
     * Needs mActivity, which onCreate or onViewAttach sets.
     */
    public String getString(int resId) {
        return mActivity.getString(resId);
    }
}
