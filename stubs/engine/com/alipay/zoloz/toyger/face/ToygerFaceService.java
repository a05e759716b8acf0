/*
 * Stand-in (stubs/) for the native face engine, which this project does not hold. It judges each
 * NV21 frame by the mean and spread of its luma: a flat frame shows no face, a dark or glaring one
 * gets the brightness tip, and after GOOD_FRAMES good frames the one that shows most is the
 * captured face. When asked, a colour phase follows, with its own tip: one colour per frame,
 * written to a colour-info file (JSON) and a colour-video file (the raw frames).
 */
package com.alipay.zoloz.toyger.face;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ToygerFaceService {

    public interface Callback {
        /** tip as FaceShowPresenter.getPromptTitle reads it, scene as getActionTitle does. */
        void onTips(int tip, int scene);

        void onPhotinusBegin();

        void onPhotinusColor(int argb);

        void onPhotinusEnd(String colorInfoPath, String colorVideoPath);

        void onCompleted(Bitmap face, ToygerFaceAttr attr);
    }

    public static final int GOOD_FRAMES = 3;
    public static final int TIP_NONE = 0;
    public static final int TIP_NO_FACE = 1;
    public static final int TIP_BRIGHTNESS = 8;
    public static final int TIP_DO_PHOTINUS = 100;
    public static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    private File dir;
    private boolean photinus;
    private Callback callback;
    private int action;
    private boolean released;

    private int goodFrames;
    private byte[] best;
    private int bestWidth;
    private int bestHeight;
    private ToygerFaceAttr bestAttr;

    /** -1 outside the colour phase, else the index of the colour shown. */
    private int colorIndex = -1;
    private float[] colorLuma;
    private FileOutputStream colorVideo;

    public boolean init(Context context, boolean photinus, Callback callback) {
        this.dir = context.getCacheDir();
        this.photinus = photinus;
        this.callback = callback;
        return dir != null;
    }

    /** False when data is not a whole NV21 frame of that size. */
    public synchronized boolean processImage(byte[] data, int width, int height) {
        if (width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return false;
        }
        if (released) {
            return true;
        }
        long sum = 0;
        long squares = 0;
        int count = 0;
        for (int index = 0; index < width * height; index += 4) {
            int luma = data[index] & 0xff;
            sum += luma;
            squares += luma * luma;
            count++;
        }
        ToygerFaceAttr attr = new ToygerFaceAttr();
        attr.brightness = sum / (float) count;
        attr.quality = (float) Math.sqrt(Math.max(0, squares / (float) count - attr.brightness * attr.brightness));

        if (colorIndex >= 0) {
            colorFrame(data, attr.brightness);
            return true;
        }
        int tip = attr.quality < 10 ? TIP_NO_FACE
                : (attr.brightness < 50 || attr.brightness > 210) ? TIP_BRIGHTNESS : TIP_NONE;
        callback.onTips(tip, action);
        if (tip != TIP_NONE) {
            return true;
        }
        goodFrames++;
        if (best == null || attr.quality > bestAttr.quality) {
            best = data;
            bestWidth = width;
            bestHeight = height;
            bestAttr = attr;
        }
        if (goodFrames >= GOOD_FRAMES) {
            if (photinus) {
                try {
                    colorVideo = new FileOutputStream(new File(dir, "toyger_colorvideo"));
                } catch (IOException e) {
                    return false;
                }
                colorIndex = 0;
                colorLuma = new float[COLORS.length];
                callback.onPhotinusBegin();
                callback.onTips(TIP_DO_PHOTINUS, action);
                callback.onPhotinusColor(COLORS[0]);
            } else {
                complete();
            }
        }
        return true;
    }

    private void colorFrame(byte[] data, float brightness) {
        try {
            colorVideo.write(data);
            colorLuma[colorIndex] = brightness;
            colorIndex++;
            if (colorIndex < COLORS.length) {
                callback.onPhotinusColor(COLORS[colorIndex]);
                return;
            }
            colorVideo.close();
            StringBuilder info = new StringBuilder("{\"colors\":[");
            for (int index = 0; index < COLORS.length; index++) {
                info.append(index == 0 ? "" : ",").append(COLORS[index]);
            }
            info.append("],\"luma\":[");
            for (int index = 0; index < COLORS.length; index++) {
                info.append(index == 0 ? "" : ",").append(colorLuma[index]);
            }
            info.append("]}");
            File infoFile = new File(dir, "toyger_colorinfo.json");
            FileOutputStream out = new FileOutputStream(infoFile);
            out.write(info.toString().getBytes("UTF-8"));
            out.close();
            colorIndex = -1;
            callback.onPhotinusEnd(infoFile.getPath(), new File(dir, "toyger_colorvideo").getPath());
            complete();
        } catch (IOException e) {
            colorIndex = -1;
            complete();
        }
    }

    private void complete() {
        Bitmap face = toBitmap(best, bestWidth, bestHeight);
        ToygerFaceAttr attr = bestAttr;
        retry(0);
        callback.onCompleted(face, attr);
    }

    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = nv21[row * width + col] & 0xff;
                int chroma = width * height + (row >> 1) * width + (col & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                argb[row * width + col] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }

    public synchronized void setUiShowAction(int action) {
        this.action = action;
    }

    /** Starts the scan over: the good frames counted so far and any colour phase are dropped. */
    public synchronized void retry(int retryCount) {
        goodFrames = 0;
        best = null;
        bestAttr = null;
        colorIndex = -1;
    }

    public synchronized void release() {
        released = true;
        if (colorVideo != null) {
            try {
                colorVideo.close();
            } catch (IOException e) {
            }
        }
    }
}
