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
 * The one verification session. The caller sets r, S, o, p, s_2 and resultListener, then starts
 * FaceLoadingActivity; the session ends with a(zcode, subCode). It is also the face page's camera
 * callback: frames go to the face engine on the frame thread C, and what the engine reports goes to
 * the face page's handler as messages 901 to 913.
 */
public class ToygerPresenter implements ICameraCallback, ToygerFaceService.Callback {

    public static final ToygerPresenter T = new ToygerPresenter();

    /** Zim id of the session. */
    public String r;
    /** Meta info sent with the verification. */
    public String S;
    /** Where the gateway is. */
    public NetworkEnv o;
    public ZIMUICustomListener p;
    /** Receives the session's result. */
    public ZIMResultListener resultListener;
    /** Show message boxes before a page finishes. */
    public boolean s_2;

    public OSSConfig e;
    public WishConfig f;
    public OCRInfo R;
    public byte[] F;
    public byte[] G;

    /** Context handed to the upload. */
    public Context a;
    public ToygerFaceService c_2;
    public volatile WorkState x = WorkState.INIT;
    /** The captured face. */
    public Bitmap j;
    public ToygerFaceAttr m;
    /** Face info sent with the verification. */
    public String n;
    /** Colour liveness files made, with their colour-info and colour-video paths. */
    public boolean H;
    public String K;
    public String L;
    /** Verify video recorded, with its path: a zip of the scanned NV21 frames. */
    public boolean B;
    public String E;
    /** The frame thread and the verify video writer of the running scan. */
    public HandlerThread C;
    public ZipOutputStream D;

    private Protocol protocol;
    private Handler uiHandler;
    private Handler frameHandler;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    private volatile boolean frameBusy;

    /** Ends the session and hands its result to the caller. */
    public void a(String zcode, String subCode) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "sessionEnd", "zimId", r, "zcode", zcode, "subCode", subCode);
        x = WorkState.INIT;
        if (resultListener != null) {
            resultListener.onResult(zcode, subCode);
        }
    }

    public void a(Protocol protocol) {
        this.protocol = protocol;
    }

    public FaceConfig b() {
        return protocol == null ? null : protocol.faceConfig;
    }

    /** Whether the protocol asks for OCR. */
    public boolean f() {
        return b() != null && b().f;
    }

    /** Sets the work state and returns the one before. */
    public WorkState a(WorkState state) {
        WorkState previous = x;
        x = state;
        return previous;
    }

    /** The captured face as JPEG, null before a capture. */
    public byte[] c() {
        Bitmap face = j;
        if (face == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Finishes the verify video so that it can be read. */
    public void e() {
        a(D);
        D = null;
    }

    /** Starts the face engine for the face page; false when it can't. */
    public boolean a(Activity activity, Handler handler, ICameraInterface cameraInterface) {
        a = activity.getApplicationContext();
        uiHandler = handler;
        FaceConfig config = b();
        x = WorkState.INIT;
        j = null;
        m = null;
        n = null;
        H = false;
        K = null;
        L = null;
        B = false;
        E = null;
        frameWidth = 0;
        frameHeight = 0;
        frameCount = 0;
        frameBusy = false;
        c_2 = new ToygerFaceService();
        if (!c_2.init(a, config != null && config.e, this)) {
            return false;
        }
        if (config != null && config.d) {
            try {
                File video = new File(a.getCacheDir(), "toyger_verifyvideo.zip");
                D = new ZipOutputStream(new FileOutputStream(video));
                E = video.getPath();
                B = true;
            } catch (IOException e) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "makeVideo", "status", "open failed");
            }
        }
        C = new HandlerThread("toyger-frames");
        C.start();
        frameHandler = new Handler(C.getLooper());
        return true;
    }

    public void a(HandlerThread thread) {
        if (thread != null) {
            thread.quitSafely();
        }
    }

    public synchronized void a(ZipOutputStream video) {
        if (video != null) {
            try {
                video.close();
            } catch (IOException e) {
                B = false;
            }
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final int width, final int height) {
        if (uiHandler == null || frameHandler == null) {
            return;
        }
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            uiHandler.obtainMessage(901, width, height).sendToTarget();
        }
        if ((x != WorkState.INIT && x != WorkState.PHOTINUS) || frameBusy) {
            return;
        }
        frameBusy = true;
        final byte[] frame = data.clone();
        final ToygerFaceService faceService = c_2;
        frameHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    frameCount++;
                    writeVideoFrame(frame);
                    if (!faceService.processImage(frame, width, height)) {
                        onError(ToygerConst.ZcodeConstants.ZCODE_ERROR_CAMERA_STREAM_ERROR);
                    }
                } finally {
                    frameBusy = false;
                }
            }
        });
    }

    private synchronized void writeVideoFrame(byte[] frame) {
        if (D == null) {
            return;
        }
        try {
            D.putNextEntry(new ZipEntry("frame_" + frameCount + "_" + frameWidth + "x" + frameHeight + ".nv21"));
            D.write(frame);
            D.closeEntry();
        } catch (IOException e) {
            B = false;
        }
    }

    @Override
    public void onError(String code) {
        if (uiHandler != null) {
            uiHandler.obtainMessage(903, code).sendToTarget();
        }
    }

    @Override
    public void onTips(int tip, int scene) {
        uiHandler.obtainMessage(904, tip, scene).sendToTarget();
    }

    @Override
    public void onPhotinusBegin() {
        x = WorkState.PHOTINUS;
        uiHandler.sendEmptyMessage(911);
    }

    @Override
    public void onPhotinusColor(int argb) {
        uiHandler.obtainMessage(912, argb, 0).sendToTarget();
    }

    @Override
    public void onPhotinusEnd(String colorInfoPath, String colorVideoPath) {
        K = colorInfoPath;
        L = colorVideoPath;
        H = true;
    }

    @Override
    public void onCompleted(Bitmap face, ToygerFaceAttr attr) {
        j = face;
        m = attr;
        n = "{\"width\":" + face.getWidth() + ",\"height\":" + face.getHeight() + ",\"frames\":" + frameCount + "}";
        x = WorkState.FACE_COMPLETED;
        if (H) {
            uiHandler.sendEmptyMessage(913);
        }
        uiHandler.sendEmptyMessage(902);
    }
}
