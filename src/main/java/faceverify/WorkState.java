/*
 * Lists the four states a face scan moves between.
 */
package faceverify;

/**
 * Work state of a face scan. Frames reach the face engine only in INIT and PHOTINUS.
 */
public enum WorkState {
    INIT,
    PAUSE,
    PHOTINUS,
    FACE_COMPLETED
}
