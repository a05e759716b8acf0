/*
 * Gathers static face helpers: two hook points, an OS check for anything below API 18, and frame
 * rotation for the preview.
 */
package faceverify;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

public class FaceUtil {

    /** Dispatch hook at fixed points of the flow; nothing is attached to it in this build. */
    public static void hook(int point, Object arg) {
    }

    /** True when the OS is older than the face scan supports. */
    public static boolean isOsTooOld() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Hook called on each user retry; nothing is attached to it in this build. */
    public static void onUserRetry() {
    }

    /**
     * Turns a camera frame the way the front camera preview shows it: quarterTurns times 90
     * degrees, then mirrored when asked.
     */
    public static Bitmap rotate(Bitmap source, int quarterTurns, boolean mirror) {
        Matrix matrix = new Matrix();
        // postScale after postRotate mirrors the already turned image left to right. For example,
        // quarterTurns 1 on a 640x480 frame gives a 480x640 bitmap.
        matrix.postRotate(90 * quarterTurns);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
