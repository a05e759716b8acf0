package faceverify;

/**
 * The network manager.
 */
public abstract class s {
    public static s a = new t();
}
