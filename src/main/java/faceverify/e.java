package faceverify;

/**
 * Camera setting: the smallest preview width the camera accepts before taking a larger size.
 */
public class e {
    public static int a;
}
