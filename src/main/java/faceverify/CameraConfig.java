/*
 * Keeps one shared, writable setting, which stays 0 until some code assigns it.
 */
package faceverify;

/**
 * Camera setting: the smallest preview width the camera accepts before taking a larger size.
 */
public class CameraConfig {
    public static int minPreviewWidth;
}
