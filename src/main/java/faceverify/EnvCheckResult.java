/*
 * Gives the three outcomes: success, an OS that is too old, or no front camera.
 */
package faceverify;

/**
 * Result of the device check on the loading page.
 */
public enum EnvCheckResult {
    ENV_SUCCESS,
    ENV_ERROR_LOW_OS,
    ENV_ERROR_NO_FRONT_CAMERA
}
