/*
 * Runs the start of a face check: it checks the device, initialises the gateway session,
 * optionally shows a guide page, gets runtime permissions, then hands off to an OCR module or to
 * the face capture activity. onCreate calls init. init probes for a front camera and calls the
 * gateway. Its success callback checks the protocol, stores it and the configs on
 * ToygerPresenter.INSTANCE, and continues through checkPhoneStorageFree or checkAuthShow to
 * handlePermissionsAndInit. Control moves between steps through uiHandler message codes, so every
 * error goes through sendErrorCode and onErrorCode. The wishConfig held by
 * ToygerPresenter.INSTANCE selects which permissions are requested and which dialog texts are
 * shown.
 */
package com.alipay.face.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alipay.face.ToygerConst;
import com.alipay.face.ToygerPresenter;
import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.network.model.NetworkEnv;
import com.alipay.face.network.model.OCRInfo;
import com.alipay.face.ui.overlay.CommAlertOverlay;
import com.alipay.face.ui.widget.iOSLoadingView;
import com.alipay.face.verify.ocr.OcrResultCallback;
import com.alipay.face.verify.ocr.ZimOcrIdentifyCallback;
import com.alipay.face.widget.ToygerWebView;
import com.alipay.fintech.face.verify.R;

import faceverify.EnvCheckResult;
import faceverify.FaceConfig;
import faceverify.FaceUtil;
import faceverify.GatewayClient;
import faceverify.InitCallback;
import faceverify.NetworkManager;
import faceverify.Protocol;
import faceverify.WorkState;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Toyger核身loading启动页面
 */
public class FaceLoadingActivity extends FaceBaseActivity {

    /**
     * Used as the first value of each lifecycle record, so these events can be told apart from
     * those of other pages.
     */
    public static final String TAG = FaceLoadingActivity.class.getSimpleName();

    /**
     * onRequestPermissionsResult enters the SDK only when the result carries this code and nothing
     * is left ungranted.
     */
    public static final int TOYGER_PERMISSION_REQUEST_CODE = 1024;

    /**
     * onCreate overwrites this default with the intent extra, so it becomes null when the extra is
     * absent. onInitDeviceSuccess opens the landscape activity only for
     * "ext_params_val_screen_land" (case-insensitive), and any other value, null included, gives
     * portrait.
     */
    public String screenOrientation = "ext_params_val_screen_port";

    /**
     * Stays null until initAuthWebView finds it in the layout, so onAuthWebDestroy, onAuthViewBack
     * and guideAuthAccept check for null before using it.
     */
    public ToygerWebView mAuthWebView;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "lifeCycle", new String[]{TAG, "onCreate"});
        FaceUtil.hook(-940345500, null);
        // Below API 26 the page is forced to portrait here; from API 26 on no orientation is
        // requested by this code.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = getIntent();
        if (intent != null) {
            screenOrientation = intent.getStringExtra("ext_params_key_screen_orientation");
        }
        // The layout has to be set before init, because init and its helpers look up the loading
        // view, the message box overlay and the web view by id.
        setContentView(R.layout.activity_face_loading);
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "lifeCircle", new String[]{TAG, "onStart"});
    }

    @Override
    public void onDestroy() {
        // The guide web view is destroyed before super.onDestroy, while the activity still exists.
        onAuthWebDestroy();
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "lifeCycle", new String[]{TAG, "onDestroy"});
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                            String[] permissions, int[] grantResults) {
        // The permission state is read again through checkSelfPermission instead of from
        // grantResults, so permissions granted earlier also count.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        /** Check ungranted permission again */
        List<String> unGrantedPermissions = genUnGrantedToygerPermissions();

        /** Only for CAMERA and AUDIO, requestCode 1024 is just for callback. */
        if (requestCode == TOYGER_PERMISSION_REQUEST_CODE && unGrantedPermissions.size() <= 0) {

            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "androidPermission", new String[]{
                    "status", "permissions granted, after user comfirm, enter sdk",
                    "android_sdk", String.valueOf(android.os.Build.VERSION.SDK_INT)});

            /** Permission granted, enter sdk */
            uiHandler.sendEmptyMessage(909);

        } else if (unGrantedPermissions.size() > 0 && "android.permission.RECORD_AUDIO".equals(unGrantedPermissions.get(0))) {

            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "androidPermission", new String[]{
                    "status", "permissions not granted after user confirm, exit sdk",
                    "android_sdk", String.valueOf(android.os.Build.VERSION.SDK_INT)});

            /** Permission denied, exit sdk */
            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NO_AUDIO_PERMISSION);
        } else {

            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "androidPermission", new String[]{
                    "status", "permissions not granted after user confirm, exit sdk",
                    "android_sdk", String.valueOf(android.os.Build.VERSION.SDK_INT)});

            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NO_CAMERA_PERMISSION);
        }
    }

    /** Callback for sdk exit */
    public interface MessageBoxCB {

        /**
         * showMessageBox calls onOK from the overlay's confirm button and onCancel from its cancel
         * button. Each is called only if the callback passed in is non-null.
         */
        public void onOK();

        public void onCancel();
    }

    /** Error handler */
    public boolean showErrorMsgBox(String errCode, MessageBoxCB cb) {

        // Codes are compared case-insensitively. Every dialog here passes -1 as the second button,
        // so it has only a confirm button. A return of false means the code is not known here, and
        // onErrorCode then reports the result without a dialog.
        if (errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR)
                || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NETWORK_TIMEOUT)
                || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NETWORK_ERROR)
                || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NET_OVER_RATE_LIMIT)) {
            showMessageBox(R.string.message_box_title_network,
                    R.string.message_box_message_network,
                    R.string.message_box_btn_ok_tip,
                    -1, cb);
        } else if (errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_NO_DEVICE)
                    || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_OPEN_FAILED)
                    || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_STREAM_ERROR)
                    || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NO_FRANT_CAMERA)
                    || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_OS_VERSION_LOW)
                    || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_UNSUPPORTED_CPU)) {
            // The wish-specific texts are chosen only when the protocol carried a wishConfig. The
            // other unsupported-device codes always get the generic texts.
            if (ToygerPresenter.INSTANCE.wishConfig != null
                    && errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_OS_VERSION_LOW)) {
                showMessageBox(R.string.wish_message_box_title_sys_not_support,
                        R.string.wish_message_box_message_system_not_support,
                        R.string.message_box_btn_ok_tip,
                        -1, cb);
            } else {
                showMessageBox(R.string.message_box_title_not_support,
                        R.string.message_box_message_not_support,
                        R.string.message_box_btn_ok_tip,
                        -1, cb);
            }
        } else if (errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NO_CAMERA_PERMISSION)
                    || errCode.equalsIgnoreCase(ToygerConst.ZcodeConstants.ZCODE_NO_AUDIO_PERMISSION)) {
            // Covers both the camera and the audio denial sent from onRequestPermissionsResult.
            if (ToygerPresenter.INSTANCE.wishConfig != null ) {
                showMessageBox(R.string.wish_message_box_title_failed,
                        R.string.wish_message_box_message_permission_not_granted,
                        R.string.message_box_btn_ok_tip,
                        -1, cb);
            } else {
                showMessageBox(R.string.message_box_title_not_support,
                        R.string.message_box_message_not_support,
                        R.string.message_box_btn_ok_tip,
                        -1, cb);
            }
        } else if (errCode.equalsIgnoreCase("Z1034")) {
            // "Z1034" is sent only by checkPhoneStorageFree, and its button uses the exit text
            // instead of the OK text.
            showMessageBox(R.string.wish_message_box_title_failed,
                    R.string.wish_message_box_message_space_not_enough,
                    R.string.message_box_btn_exit, -1, cb);
        } else if (errCode.equalsIgnoreCase("Z1029")) {
            // "Z1029" is sent from the gateway success callback when a wish flow runs on API 19 or
            // 20.
            showMessageBox(R.string.wish_message_box_title_sys_not_support,
                    R.string.wish_message_box_message_screen_not_support,
                    R.string.message_box_btn_ok_tip,
                    -1, cb);
        } else {
            return false;
        }
        return true;
    }

    /**
     * UI ui handler
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        // Every step of the page meets here. 909 enters the SDK, 906 asks to close as
        // unauthorised, 907 logs a guide message, 908 loads the local guide, 905 accepts the guide
        // and checks permissions, and 903 handles an error. This file itself posts only 903 and
        // 909. checkAuthShow also gives this handler to mAuthWebView.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 909) {
                onInitDeviceSuccess();
            } else if (msg.what == 906) {
                closeActivity(true);
            } else if (msg.what == 907) {
                onGuidLog((String) msg.obj);
            } else if (msg.what == 908) {
                showLocalGuide();
            } else if (msg.what == 905) {
                /* When use click Auth view button*/
                guideAuthAccept();
                /* After use agree auth page, do check permission */
                handlePermissionsAndInit();
            } else if (msg.what == 903) {
                onErrorCode((String) msg.obj);
            }
            // A Handler.Callback that returns false also lets Handler.handleMessage run, and for a
            // plain Handler that does nothing more.
            return false;
        }
    });

    /**
     * UI到页面UI、网络初始化SDK
     * */
    private void init() {
        // 判断手机环境是否符合
        EnvCheckResult result;
        // When FaceUtil.isOsTooOld() returns true, no camera is probed and the device is reported
        // as ZCODE_OS_VERSION_LOW.
        if (!FaceUtil.isOsTooOld()) {
            // Stays 0 when the count can't be read, so the loop below doesn't run and the check
            // ends as no front camera.
            int cameraCount = 0;
            try {
                // Camera.getNumberOfCameras exists only above FROYO, so older releases keep a
                // count of 0.
                if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO) {
                    cameraCount = Camera.getNumberOfCameras();
                }
            } catch (Throwable th) {
                // treated as no camera
            }
            int cameraId = -1;
            for (int index = 0; index < cameraCount; index++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(index, info);
                    // The first front-facing camera is taken. Cameras whose info throws are
                    // skipped, and when none match, cameraId stays -1.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = index;
                        break;
                    }
                } catch (Throwable th) {
                    // skip cameras whose info can not be read
                }
            }
            // For example, with two cameras where index 1 faces front, cameraId becomes 1 and the
            // check succeeds. With only a back camera it stays -1.
            if (cameraId == -1) {
                result = EnvCheckResult.ENV_ERROR_NO_FRONT_CAMERA;
            } else {
                result = EnvCheckResult.ENV_SUCCESS;
            }
        } else {
            result = EnvCheckResult.ENV_ERROR_LOW_OS;
        }
        // Only success goes on to the network step. Both failures post an error code and return
        // before the gateway is called.
        if (EnvCheckResult.ENV_SUCCESS == result) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "enviromentCheck", new String[]{"result", "success"});
        } else {
            if (EnvCheckResult.ENV_ERROR_LOW_OS == result) {
                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_OS_VERSION_LOW);
            } else if (EnvCheckResult.ENV_ERROR_NO_FRONT_CAMERA == result) {
                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NO_FRANT_CAMERA);
            }
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "enviromentCheck", new String[]{"result", "false"});
            return;
        }

        /** 在进入活体动作之前，先调用网关初始化 */
        String bizId = ToygerPresenter.INSTANCE.zimId;
        // Stays empty when the intent lacks "toyger_meta_info". It is sent and logged as is.
        String metaInfo = "";
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("toyger_meta_info")) {
            metaInfo = intent.getStringExtra("toyger_meta_info");
        }
        // The spinner stays visible during the gateway call. showMessageBox hides it before any
        // dialog.
        showiOSLoading(true);

        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "startNetInit", new String[]{"zimId", bizId, "meta", metaInfo});

        ((GatewayClient) NetworkManager.instance).init(bizId, metaInfo, new InitCallback() {
            // Each failure in this callback logs a reason and posts ZCODE_NET_INIT_ERROR. The
            // first failing check ends the method before ToygerPresenter.INSTANCE is changed.
            @Override
            public void onSuccess(String protocol, OSSConfig config, WishConfig wishConfig) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", new String[]{"netSuccess", "true", "protocol", protocol});
                try {
                    // Any exception from parsing or from the checks below is caught at the end of
                    // this method and reported as ZCODE_NET_INIT_ERROR.
                    Protocol result = JSON.parseObject(protocol, Protocol.class);
                    result.parseFaceConfig(result.a);
                    if (!result.isValid()) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", new String[]{"parseResult", "false", "protocol", protocol});
                        sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
                        return;
                    }

                    //check protocol content
                    if (result.faceConfig == null || result.faceConfig.g == null) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", new String[]{"protocolContent", "null", "protocol", protocol});
                        sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
                        return;
                    }
                    //check wishConfig
                    if (wishConfig != null) {
                        if (wishConfig.wishContent == null || wishConfig.wishContent.size() == 0) {
                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", new String[]{"protocolContent", "wishContent null"});
                            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
                            return;
                        }
                        for (int i = 0; i < wishConfig.wishContent.size(); i++) {
                            if (wishConfig.wishContent.get(i) == null || wishConfig.wishContent.get(i).content.size() == 0) {
                                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", new String[]{"protocolContent", "wishContent item null"});
                                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
                                return;
                            }

                            if (!"readMode".equals(wishConfig.wishContent.get(i).recognizeType)
                                    && !"qaMode".equals(wishConfig.wishContent.get(i).recognizeType)
                                    && !"codeMode".equals(wishConfig.wishContent.get(i).recognizeType)
                                    && !"registerMode".equals(wishConfig.wishContent.get(i).recognizeType)) {
                                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", new String[]{"protocolContent", "wishContent invalid type"});
                                sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
                                return;
                            }
                        }
                        if (result.faceConfig.c == null) {
                            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
                            return;
                        }
                    }

                    // ToygerPresenter.INSTANCE.wishConfig is set only here. Until then
                    // showErrorMsgBox, getRequestPermission and closeActivity all take their
                    // non-wish branches. An error raised before this point uses the generic texts
                    // and asks for camera only.
                    ToygerPresenter.INSTANCE.setProtocol(result);
                    ToygerPresenter.INSTANCE.ossConfig = config;
                    ToygerPresenter.INSTANCE.wishConfig = wishConfig;
                    FaceUtil.hook(2030369949, null);
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", new String[]{"parseResult", "true", "protocol", protocol});
                    // A wish flow is gated by platform: below API 19 it gets ZCODE_OS_VERSION_LOW,
                    // API 19–20 gets "Z1029", and API 21 or above goes on to the storage check. A
                    // flow without a wishConfig skips both gates.
                    if (wishConfig != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // compact api19.
                            sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_OS_VERSION_LOW);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            // screen not support.
                            sendErrorCode("Z1029");
                        } else {
                            //check StorageFree
                            checkPhoneStorageFree();
                        }
                    } else {
                        checkAuthShow();
                    }
                } catch (Exception e) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", new String[]{"parseSuccess", "false", "protocol", protocol});
                    sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_NET_INIT_ERROR);
                }
            }

            @Override
            public void onServerError(String code, String msg) {
                // The server's code is passed on unchanged. An empty code becomes ZCODE_SYSTEM_EXC
                // in onErrorCode.
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "netInitRes", new String[]{"status", code, "msg", msg});
                sendErrorCode(code);
            }

            @Override
            public void onError(String code, String msg) {
                // String.valueOf keeps the log entry readable when code is null, and the code
                // itself is still passed on to be replaced in onErrorCode.
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "netInitRes", new String[]{"netSuccess", "false", "code", String.valueOf(code), "msg", msg});
                sendErrorCode(code);
            }
        });
    }

    /**
     * The view is looked up once and then reused by checkAuthShow and showLocalGuide.
     */
    private void initAuthWebView() {
        /* Auth view for show user guide. */
        if (mAuthWebView == null) {
            mAuthWebView = (ToygerWebView) findViewById(R.id.guid_web_page);
        }
    }

    /**
     * Only destroys the view and leaves the field set. It is called once, from onDestroy.
     */
    private void onAuthWebDestroy() {
        /* auth view destroy if need. */
        if (mAuthWebView != null) {
            mAuthWebView.clearHistory();
            mAuthWebView.destroy();
        }
    }

    private void onGuidLog(String msg) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "guidPageLog", new String[]{"guid_log", msg});
    }

    /**
     * Ids of 0 or below skip their setter, so the overlay keeps its earlier title, message or
     * confirm text. A positive btn2 switches to two buttons. The listener is replaced on every
     * call, so only the latest callback fires.
     */
    private void showMessageBox(int dialogTitle, int dialogMessage, int btn1, int btn2,
            final MessageBoxCB messageBoxCB) {

        showiOSLoading(false);

        CommAlertOverlay messageBox = (CommAlertOverlay) findViewById(R.id.message_box_overlay);
        // When the overlay isn't in the layout, no dialog appears and neither callback ever runs.
        if (messageBox != null) {
            if (dialogTitle > 0) {
                messageBox.setTitleText(getString(dialogTitle));
            }
            if (dialogMessage > 0) {
                messageBox.setMessageText(getString(dialogMessage));
            }
            if (btn2 > 0) {
                messageBox.setButtonType(true);
                messageBox.setCancelText(getString(btn2));
            } else {
                messageBox.setButtonType(false);
            }
            if (btn1 > 0) {
                messageBox.setConfirmText(getString(btn1));
            }
            messageBox.setVisibility(View.VISIBLE);

            messageBox.setCommAlertOverlayListener(new CommAlertOverlay.CommAlertOverlayListener() {
                @Override
                public void onConfirm() {
                    if (messageBoxCB != null) {
                        messageBoxCB.onOK();
                    }
                }

                @Override
                public void onCancel() {
                    if (messageBoxCB != null) {
                        messageBoxCB.onCancel();
                    }
                }
            });

        }
    }

    /**
     * Uses INVISIBLE instead of GONE, so the spinner keeps its place in the layout.
     */
    private void showiOSLoading(boolean isShow) {
        iOSLoadingView loadingView = (iOSLoadingView) this.findViewById(R.id.iOSLoadingView);
        if (loadingView == null) {
            return;
        }
        if (isShow) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Below API 23 the list is always empty, so permissions count as granted. Otherwise it holds
     * each required permission that is not granted, in the order given by getRequestPermission.
     */
    private List<String> genUnGrantedToygerPermissions() {
        List<String> uncheckedPerms = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] allRequiredPermissions = getRequestPermission(ToygerPresenter.INSTANCE.wishConfig);
            for (String perm : allRequiredPermissions) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    uncheckedPerms.add(perm);
                }
            }
        }
        return uncheckedPerms;
    }

    /**
     * Both "nothing to ask" paths post 909 instead of calling onInitDeviceSuccess directly, so
     * entry always runs later on the handler's thread.
     */
    private void handlePermissionsAndInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            List<String> uncheckedPerms = genUnGrantedToygerPermissions();
            if (uncheckedPerms.size() > 0) {

                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "androidPermission", new String[]{
                        "status", "permissions not granted, left size=" + uncheckedPerms.size(),
                        "android_sdk", String.valueOf(android.os.Build.VERSION.SDK_INT)});

                // The result comes back in onRequestPermissionsResult under
                // TOYGER_PERMISSION_REQUEST_CODE.
                requestPermissions(uncheckedPerms.toArray(new String[0]), TOYGER_PERMISSION_REQUEST_CODE);
            } else {

                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "androidPermssion", new String[]{
                        "status", "permissions already granted, enter sdk",
                        "android_sdk", String.valueOf(android.os.Build.VERSION.SDK_INT)});

                uiHandler.sendEmptyMessage(909);
            }
        } else {

            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "androidPermssion", new String[]{
                    "status", "permissions already granted, enter sdk",
                    "android_sdk", String.valueOf(android.os.Build.VERSION.SDK_INT)});

            uiHandler.sendEmptyMessage(909);
        }
    }

    /**
     * 异常停止页面
     */
    private void sendErrorCode(String result) {
        // Posting instead of calling onErrorCode directly moves the handling onto uiHandler's
        // thread, after the current step returns. That matters because the gateway callbacks call
        // this too.
        Message msg = Message.obtain();
        msg.what = 903;
        msg.obj = result;
        uiHandler.sendMessage(msg);
    }

    private void onErrorCode(final String code) {

        // A null or empty code is reported as ZCODE_SYSTEM_EXC, so sendResult always gets a
        // non-empty code.
        final String errCode = TextUtils.isEmpty(code) ? ToygerConst.ZcodeConstants.ZCODE_SYSTEM_EXC : code;
        // Only when ToygerPresenter.INSTANCE.messageBoxEnabled is true does the user see a dialog
        // first. Otherwise the result is reported and the page closes at once.
        if (ToygerPresenter.INSTANCE.messageBoxEnabled) {

            // All of showErrorMsgBox's dialogs have one button, so in practice only onOK, which
            // reports and finishes, is reached.
            boolean isHandle = showErrorMsgBox(errCode, new MessageBoxCB() {
                @Override
                public void onOK() {
                    sendResponseAndFinish(errCode);
                }

                @Override
                public void onCancel() {

                }
            });
            if (!isHandle) {
                sendResponseAndFinish(errCode);
            }
        } else {
            sendResponseAndFinish(errCode);
        }
    }

    /**
     * Ends both error paths of onErrorCode: the dialog's confirm button and the case with no
     * dialog.
     */
    private void sendResponseAndFinish(String errCode) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "LoadingActivityFinish", new String[]{"status", "exit"});
        // The page is finished before the result is handed to ToygerPresenter.INSTANCE.
        finish();
        ToygerPresenter.INSTANCE.sendResult(errCode, "");
    }

    /**
     * init device success
     */
    private void onInitDeviceSuccess() {

        // Set only after both reflective calls succeed. Otherwise the page falls back to starting
        // the face capture activity.
        boolean hasOcr = false;

        /** initiate Ocr Informations. */
        if (ToygerPresenter.INSTANCE.needOcr()) {
            try {
                // The OCR module is found by name at runtime. If the class or either method is
                // missing, the Throwable is logged as "ocrError" and the face activity starts
                // instead.
                Class<?> c = Class.forName("com.alipay.face.verify.ocr.FinTechOcrFacade");

                // Connects the OCR module to this session: it reads ids, configs and the executor
                // from ToygerPresenter.INSTANCE and writes the recognised name, number and card
                // images back into it.
                OcrResultCallback resultCallback = new OcrResultCallback() {

                    @Override
                    public void init() {
                        ToygerPresenter.INSTANCE.setWorkState(WorkState.INIT);
                    }

                    @Override
                    public String getBizId() {
                        return ToygerPresenter.INSTANCE.zimId;
                    }

                    @Override
                    public void updateOcrInfo(String name, String code) {
                        OCRInfo ocrInfo = new OCRInfo();
                        ocrInfo.name = name;
                        ocrInfo.num = code;
                        ToygerPresenter.INSTANCE.ocrInfo = ocrInfo;
                    }

                    @Override
                    public void updateFrontBitmap(byte[] bitDataFront) {
                        ToygerPresenter.INSTANCE.ocrFrontImage = bitDataFront;
                    }

                    @Override
                    public void updateBackBitmap(byte[] bitDataBack) {
                        ToygerPresenter.INSTANCE.ocrBackImage = bitDataBack;
                    }

                    @Override
                    public Class<? extends Activity> getFaceVerifyClazz() {
                        return ToygerPortActivity.class;
                    }

                    @Override
                    public void sendResAndExit(String errCode) {
                        ToygerPresenter.INSTANCE.sendResult(errCode, "");
                    }

                    @Override
                    public ExecutorService getExecutorService() {
                        return GatewayClient.executor;
                    }

                    @Override
                    public boolean needUseOss() {
                        // needUseOss triggers ToygerPresenter.INSTANCE.finishVerifyVideo() on every
                        // call and always answers true.
                        ToygerPresenter.INSTANCE.finishVerifyVideo();
                        return true;
                    }

                    @Override
                    public OSSConfig getOSSConfig() {
                        return ToygerPresenter.INSTANCE.ossConfig;
                    }

                    @Override
                    public NetworkEnv getNetworkEnv() {
                        return ToygerPresenter.INSTANCE.networkEnv;
                    }

                    @Override
                    public ZIMUICustomListener getUiCustomListener() {
                        return ToygerPresenter.INSTANCE.uiCustomListener;
                    }

                    @Override
                    public void ocrIdentify(NetworkEnv networkEnv, String imgBase64, String docName, boolean isFront, ZimOcrIdentifyCallback callback) {
                        ((GatewayClient) NetworkManager.instance).ocrIdentify(networkEnv, imgBase64, docName, isFront, callback);
                    }
                };

                // updateOcrCallback is invoked before startOcr, so the module holds the callback
                // by the time it starts. Both are static methods, hence the null receiver.
                Method method = c.getDeclaredMethod("updateOcrCallback", OcrResultCallback.class);
                method.setAccessible(true);
                method.invoke(null, resultCallback);

                method = c.getDeclaredMethod("startOcr", Context.class);
                method.setAccessible(true);
                method.invoke(null, this);
                hasOcr = true;
            } catch(Throwable th) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrError", new String[]{
                        "status", Log.getStackTraceString(th)});
            }
        }

        /** skip this old page. */
        if (!hasOcr) {
            Intent intent = null;
            // For example, "EXT_PARAMS_VAL_SCREEN_LAND" opens ToygerLandActivity, while null or
            // any other value opens ToygerPortActivity.
            if (!TextUtils.isEmpty(screenOrientation) && screenOrientation.equalsIgnoreCase("ext_params_val_screen_land")) {
                intent = new Intent(this, ToygerLandActivity.class);
            }
            if (intent == null) {
                intent = new Intent(this, ToygerPortActivity.class);
            }
            /** Trace caller source. */
            String value = getIntent().getStringExtra("comeFrom");
            if (value != null) {
                intent.putExtra("comeFrom", value);
            }
            startActivity(intent);
        }
        // The page finishes on every path: after OCR starts, after the capture activity starts, or
        // after an OCR failure falls back to it.
        finish();
    }

    /**
     * A wish flow needs camera and microphone, and any other flow only the camera. The order
     * camera first is what onRequestPermissionsResult relies on.
     */
    public String[] getRequestPermission(WishConfig wishConfig) {
        String[] permissions = null;
        if ( wishConfig != null) {
            permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        } else {
            permissions = new String[]{"android.permission.CAMERA"};
        }
        return permissions;
    }

    public void checkPhoneStorageFree() {

        // Counted in megabytes. The default of 100 passes the check, so below API 18, or when
        // StatFs throws, the page goes on. For example, 52,428,800 free bytes becomes 51,200 KB
        // and then 50 MB, which is under 100 and sends "Z1034".
        long free = 100;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                free = stat.getAvailableBytes();
                free /= 1024;
                free /= 1024;
            } catch (Throwable th) {
                // keep the default when free space can not be read
            }
        }

        if (free < 100) {
            sendErrorCode("Z1034");
        } else {
            checkAuthShow();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pages back inside the guide web view, and only asks to close when there is no
        // history left.
        if (!onAuthViewBack()) {
            closeActivity(false);
        }
    }

    /**
     * Returns true only when the back press was used to navigate the web view.
     */
    public boolean onAuthViewBack() {
        if (mAuthWebView != null) {
            if (mAuthWebView.canGoBack()) {
                mAuthWebView.goBack();
                return true;
            }
        }
        return false;
    }

    public void checkAuthShow() {

        // The gateway callback may reach this method off the main thread, so it posts itself to
        // uiHandler before touching views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkAuthShow();
                }
            });
            return;
        }

        boolean isShowAuth = false;

        FaceConfig config = ToygerPresenter.INSTANCE.getFaceConfig();
        // The guide is shown only when the face config has an enabled navi entry with a non-empty
        // URL and the web view exists in the layout. Otherwise the page goes straight to the
        // permission check.
        if (config != null && config.getNavi() != null && config.getNavi().isEnable()) {
            String url = config.getNavi().getUrl();
            if (!TextUtils.isEmpty(url)) {
                initAuthWebView();
                if (mAuthWebView != null) {
                    isShowAuth = true;
                    // Gives the web view uiHandler so the guide page's actions can arrive as the
                    // 905–908 message codes.
                    mAuthWebView.setHandler(uiHandler);
                    mAuthWebView.setWebViewClient(new WebViewClient());
                    mAuthWebView.loadUrl(url);
                    mAuthWebView.setVisibility(View.VISIBLE);

                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "initToygerUI", new String[]{"startGuid", "true", "url", url});
                }
            }
        }

        if (!isShowAuth) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "initToygerUI", new String[]{"startGuid", "false"});
            handlePermissionsAndInit();
        }
    }

    public void guideAuthAccept() {
        /* Hide the guide page while permissions still have to be requested. */
        if (mAuthWebView != null) {
            // The guide is hidden only when a permission dialog is about to appear. When
            // everything is already granted, handlePermissionsAndInit posts 909 and the page
            // finishes.
            if (genUnGrantedToygerPermissions().size() > 0) {
                mAuthWebView.setVisibility(View.GONE);
            }
        }

        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "guidPage", new String[]{"action", "click auth"});
    }

    /**
     * Reached through message 908. It reuses the same web view to load the local guide URL from
     * resources.
     */
    public void showLocalGuide() {

        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "guidPage", new String[]{"action", "load local page"});

        initAuthWebView();
        if (mAuthWebView != null) {
            mAuthWebView.setVisibility(View.VISIBLE);
            mAuthWebView.loadUrl(getString(R.string.face_guide_url));
        }
    }

    /**
     * 销毁当前Activity
     * @param isAuthFailed 未授权
     */
    public void closeActivity(boolean isAuthFailed) {
        // Always a two-button dialog whose texts follow the wish flow. Message 906 passes true,
        // and a back press with no web history passes false.
        boolean isWish = ToygerPresenter.INSTANCE.wishConfig != null;
        showMessageBox(isWish ? R.string.wish_dlg_exit_title : R.string.message_box_title_exit_tip,
                isWish ? R.string.wish_dlg_exit_msg : R.string.message_box_message_exit_tip,
                isWish ? R.string.wish_dlg_exit : R.string.message_box_btn_ok_tip,
                isWish ? R.string.wish_dlg_exit_cancel: R.string.message_box_btn_cancel_tip,
                new MessageBoxCB() {
            @Override
            public void onOK() {
                // On confirm, true reports ZCODE_USER_NOT_AUTH and false reports ZCODE_USER_BACK,
                // both through sendErrorCode. Cancel does nothing, so the page stays open.
                if (isAuthFailed) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", new String[]{"type", "guidPageClose"});
                    /* auth page back. */
                    sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_USER_NOT_AUTH);
                } else {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", new String[]{"type", "homeBack"});
                    sendErrorCode(ToygerConst.ZcodeConstants.ZCODE_USER_BACK);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

}
