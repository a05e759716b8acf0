/*
 * Runs a verification session as one shared object. The caller fills the public fields. The face
 * page calls startFaceService, then camera frames pass through onPreviewFrame to the face engine
 * on a private frame thread, and the engine's callbacks become messages on the page's handler.
 * workState gates the flow: frames are taken only in INIT or PHOTINUS, onCompleted moves the
 * session to FACE_COMPLETED, and sendResult returns it to INIT. What the scan produces (face
 * bitmap, attributes, colour liveness paths, verify video zip) stays in public fields for later
 * upload and verify steps to read.
 */
package com.alipay.face;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.alipay.face.api.ZIMResultListener;
import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.camera.ICameraCallback;
import com.alipay.face.camera.ICameraInterface;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.network.model.NetworkEnv;
import com.alipay.face.network.model.OCRInfo;
import com.alipay.zoloz.toyger.face.ToygerFaceAttr;
import com.alipay.zoloz.toyger.face.ToygerFaceService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import faceverify.FaceConfig;
import faceverify.Protocol;
import faceverify.WorkState;

/**
 * The one verification session. The caller sets zimId, metaInfo, networkEnv, uiCustomListener,
 * messageBoxEnabled and resultListener, then starts FaceLoadingActivity; the session ends with
 * sendResult(zcode, subCode). It is also the face page's camera callback: frames go to the face
 * engine on frameThread, and what the engine reports goes to the face page's handler as messages
 * 901 to 913.
 */
public class ToygerPresenter implements ICameraCallback, ToygerFaceService.Callback {

    /**
     * Every part of the flow shares this instance, so per-scan fields keep their values until
     * startFaceService clears them; zimId, metaInfo and the listeners are never cleared here.
     */
    public static final ToygerPresenter INSTANCE = new ToygerPresenter();

    /** Zim id of the session. */
    public String zimId;
    /** Meta info sent with the verification. */
    public String metaInfo;
    /** Where the gateway is. */
    public NetworkEnv networkEnv;
    public ZIMUICustomListener uiCustomListener;
    /** Receives the session's result. */
    public ZIMResultListener resultListener;
    /** Show message boxes before a page finishes. */
    public boolean messageBoxEnabled;

    public OSSConfig ossConfig;
    public WishConfig wishConfig;
    public OCRInfo ocrInfo;
    public byte[] ocrFrontImage;
    public byte[] ocrBackImage;

    /** Context handed to the upload. */
    public Context context;
    public ToygerFaceService faceService;
    /**
     * Marked volatile because the camera thread reads it in onPreviewFrame while sendResult,
     * setWorkState and the engine callbacks write it.
     */
    public volatile WorkState workState = WorkState.INIT;
    /** The captured face. */
    public Bitmap faceBitmap;
    public ToygerFaceAttr faceAttr;
    /** Face info sent with the verification. */
    public String faceInfo;
    /** Colour liveness files made, with their colour-info and colour-video paths. */
    public boolean hasPhotinusFiles;
    public String photinusColorInfoPath;
    public String photinusColorVideoPath;
    /** Verify video recorded, with its path: a zip of the scanned NV21 frames. */
    public boolean hasVerifyVideo;
    public String verifyVideoPath;
    /** The frame thread and the verify video writer of the running scan. */
    public HandlerThread frameThread;
    public ZipOutputStream verifyVideoWriter;

    private Protocol protocol;
    private Handler uiHandler;
    private Handler frameHandler;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    /**
     * True from the moment a frame is posted until the frame thread has finished with it. It is
     * set on the camera side and cleared on the frame thread, hence volatile.
     */
    private volatile boolean frameBusy;

    /** Ends the session and hands its result to the caller. */
    public void sendResult(String zcode, String subCode) {
        // The state goes back to INIT before the listener runs. If no listener is set, the result
        // is only logged.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "sessionEnd", "zimId", zimId, "zcode", zcode, "subCode", subCode);
        workState = WorkState.INIT;
        if (resultListener != null) {
            resultListener.onResult(zcode, subCode);
        }
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public FaceConfig getFaceConfig() {
        return protocol == null ? null : protocol.faceConfig;
    }

    /** Whether the protocol asks for OCR. */
    public boolean needOcr() {
        // False whenever no protocol or no face config has been set.
        return getFaceConfig() != null && getFaceConfig().f;
    }

    /** Sets the work state and returns the one before. */
    public WorkState setWorkState(WorkState state) {
        // Read and write are two steps, so the returned value is the state this call replaced only
        // if nothing else wrote in between.
        WorkState previous = workState;
        workState = state;
        return previous;
    }

    /** The captured face as JPEG, null before a capture. */
    public byte[] getFaceImageJpeg() {
        // Reads the field once so a concurrent reset cannot null it between the check and
        // compress.
        Bitmap face = faceBitmap;
        if (face == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes at JPEG quality 90 of 100 into memory; every call encodes again.
        face.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Finishes the verify video so that it can be read. */
    public void finishVerifyVideo() {
        // Closing writes the zip's central directory, so the file at verifyVideoPath is complete
        // only after this. The field is then nulled so writeVideoFrame skips any late frames.
        closeVideo(verifyVideoWriter);
        verifyVideoWriter = null;
    }

    /** Starts the face engine for the face page; false when it can't. */
    public boolean startFaceService(Activity activity, Handler handler, ICameraInterface cameraInterface) {
        // The application context outlives the activity and is what the upload later gets.
        context = activity.getApplicationContext();
        uiHandler = handler;
        FaceConfig config = getFaceConfig();
        // Clears everything a previous scan left, so a retry cannot upload stale faces, paths or
        // flags.
        workState = WorkState.INIT;
        faceBitmap = null;
        faceAttr = null;
        faceInfo = null;
        hasPhotinusFiles = false;
        photinusColorInfoPath = null;
        photinusColorVideoPath = null;
        hasVerifyVideo = false;
        verifyVideoPath = null;
        frameWidth = 0;
        frameHeight = 0;
        frameCount = 0;
        frameBusy = false;
        faceService = new ToygerFaceService();
        // If the engine does not start, no frame thread is made, so onPreviewFrame keeps ignoring
        // frames because frameHandler stays unset or old.
        if (!faceService.init(context, config != null && config.e, this)) {
            return false;
        }
        // The verify video is opened only when the config asks for it. If opening fails, only an
        // error is logged and the scan goes on with hasVerifyVideo false.
        if (config != null && config.d) {
            try {
                File video = new File(context.getCacheDir(), "toyger_verifyvideo.zip");
                verifyVideoWriter = new ZipOutputStream(new FileOutputStream(video));
                verifyVideoPath = video.getPath();
                hasVerifyVideo = true;
            } catch (IOException e) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "makeVideo", "status", "open failed");
            }
        }
        // Each call makes a new thread and overwrites frameThread, so the old one must be passed
        // to quitThread first or it keeps running.
        frameThread = new HandlerThread("toyger-frames");
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        return true;
    }

    public void quitThread(HandlerThread thread) {
        if (thread != null) {
            // quitSafely lets frames already posted finish before the looper stops.
            thread.quitSafely();
        }
    }

    /**
     * Synchronized with writeVideoFrame so a close never cuts through a half-written entry. A
     * failed close marks the video as unusable.
     */
    public synchronized void closeVideo(ZipOutputStream video) {
        if (video != null) {
            try {
                video.close();
            } catch (IOException e) {
                hasVerifyVideo = false;
            }
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final int width, final int height) {
        // Frames arriving before startFaceService has set both handlers are dropped.
        if (uiHandler == null || frameHandler == null) {
            return;
        }
        // The stored size was reset to 0x0, so the first frame of each scan always sends 901 with
        // width and height. After that, 901 is sent only when the size changes.
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            uiHandler.obtainMessage(901, width, height).sendToTarget();
        }
        // Only one frame is in flight at a time. Others are dropped rather than queued, and no
        // frame is taken once the face is completed.
        if ((workState != WorkState.INIT && workState != WorkState.PHOTINUS) || frameBusy) {
            return;
        }
        frameBusy = true;
        // The frame thread works on its own copy, independent of the array the camera handed over.
        final byte[] frame = data.clone();
        // Captured now so the posted task keeps using this engine even if faceService is replaced
        // before it runs.
        final ToygerFaceService service = faceService;
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    frameCount++;
                    writeVideoFrame(frame);
                    // A rejected frame becomes a camera stream error, which reaches the page as
                    // message 903.
                    if (!service.processImage(frame, width, height)) {
                        onError(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_STREAM_ERROR);
                    }
                } finally {
                    // Cleared in finally so a throwing engine cannot block all later frames.
                    frameBusy = false;
                }
            }
        });
    }

    private synchronized void writeVideoFrame(byte[] frame) {
        if (verifyVideoWriter == null) {
            return;
        }
        try {
            // frameCount was already increased, so entries start at frame_1. For example, the
            // third 640x480 frame is stored as frame_3_640x480.nv21.
            verifyVideoWriter.putNextEntry(new ZipEntry("frame_" + frameCount + "_" + frameWidth + "x" + frameHeight + ".nv21"));
            verifyVideoWriter.write(frame);
            verifyVideoWriter.closeEntry();
        } catch (IOException e) {
            // The writer stays open and later frames still try to write, but the video is now
            // flagged as not usable.
            hasVerifyVideo = false;
        }
    }

    @Override
    public void onError(String code) {
        if (uiHandler != null) {
            // Sends 903 with the code as the message object; with no handler yet, the error is
            // dropped.
            uiHandler.obtainMessage(903, code).sendToTarget();
        }
    }

    @Override
    public void onTips(int tip, int scene) {
        uiHandler.obtainMessage(904, tip, scene).sendToTarget();
    }

    @Override
    public void onPhotinusBegin() {
        // PHOTINUS still lets onPreviewFrame take frames, so the engine keeps seeing the face
        // while the colours play.
        workState = WorkState.PHOTINUS;
        uiHandler.sendEmptyMessage(911);
    }

    @Override
    public void onPhotinusColor(int argb) {
        uiHandler.obtainMessage(912, argb, 0).sendToTarget();
    }

    @Override
    public void onPhotinusEnd(String colorInfoPath, String colorVideoPath) {
        // Only stores the paths; the page hears of them through 913, sent from onCompleted.
        photinusColorInfoPath = colorInfoPath;
        photinusColorVideoPath = colorVideoPath;
        hasPhotinusFiles = true;
    }

    @Override
    public void onCompleted(Bitmap face, ToygerFaceAttr attr) {
        faceBitmap = face;
        faceAttr = attr;
        // face must not be null. For a 480x640 face after 57 frames, this gives
        // {"width":480,"height":640,"frames":57}.
        faceInfo = "{\"width\":" + face.getWidth() + ",\"height\":" + face.getHeight() + ",\"frames\":" + frameCount + "}";
        workState = WorkState.FACE_COMPLETED;
        // 913 is queued before 902 on the same handler, so the page learns of the colour files
        // before it learns the face is done.
        if (hasPhotinusFiles) {
            uiHandler.sendEmptyMessage(913);
        }
        uiHandler.sendEmptyMessage(902);
    }
}
