package faceverify;

/**
 * Work state of a face scan. Frames reach the face engine only in INIT and PHOTINUS.
 */
public enum b {
    INIT,
    PAUSE,
    PHOTINUS,
    FACE_COMPLETED
}
