/*
 * Fixed result codes a session can end with, handed as plain strings to ToygerPresenter.sendResult
 * and from there to the caller's ZIMResultListener. The values are compared as strings by whoever
 * receives them, so changing one changes what the caller sees. The camera codes are also raised on
 * the preview path: CameraSurfaceView and ToygerPresenter pass them through
 * ICameraCallback.onError, which turns them into a message for the face page.
 */
package com.alipay.face;

/**
 * Result codes handed to the caller through ToygerPresenter.INSTANCE.sendResult(zcode, subCode).
 */
public class ToygerConst {

    public static class ZcodeConstants {
        public static final String ZCODE_SYSTEM_EXC = "Z1000";
        public static final String ZCODE_NET_INIT_ERROR = "Z1001";
        public static final String ZCODE_NETWORK_ERROR = "Z1002";
        public static final String ZCODE_NETWORK_TIMEOUT = "Z1003";
        public static final String ZCODE_NET_OVER_RATE_LIMIT = "Z1004";
        public static final String ZCODE_NO_CAMERA_PERMISSION = "Z1005";
        public static final String ZCODE_NO_AUDIO_PERMISSION = "Z1006";
        /**
         * CameraSurfaceView raises this code when no camera faces the asked way. It raises the
         * next one when opening, sizing or starting the preview throws. The one after is raised
         * when attaching the surface fails, and ToygerPresenter also raises it when the face
         * engine rejects a frame.
         */
        public static final String ZCODE_ERROR_CAMERA_NO_DEVICE = "Z1007";
        public static final String ZCODE_ERROR_CAMERA_OPEN_FAILED = "Z1008";
        public static final String ZCODE_ERROR_CAMERA_STREAM_ERROR = "Z1009";
        public static final String ZCODE_NO_FRANT_CAMERA = "Z1010";
        public static final String ZCODE_OS_VERSION_LOW = "Z1011";
        public static final String ZCODE_UNSUPPORTED_CPU = "Z1012";
        public static final String ZCODE_USER_NOT_AUTH = "Z1013";
        public static final String ZCODE_USER_BACK = "Z1014";
        public static final String ZCODE_INIT_TOYGER_ERROR = "Z1015";
        public static final String ZCODE_LIVENESS_ERROR = "Z1016";
        public static final String ZCODE_MODEL_LOAD_ERROR = "Z1017";
        public static final String ZCODE_OVER_TIME = "Z1018";
        public static final String ZCODE_FACE_IMAGE_ERROR = "Z1019";
        public static final String ZCODE_NET_UPLOAD_IMAGE_ERROR = "Z1020";
        public static final String ZCODE_NET_UPLOAD_PHOTINUS_META_ERROR = "Z1021";
        public static final String ZCODE_NET_UPLOAD_PHOTINUS_VIDEO_ERROR = "Z1022";
        public static final String ZCODE_NET_UPLOAD_VERIFY_VIDEO_ERROR = "Z1023";
        public static final String ZCODE_OSS_TOKEN_INVALID = "Z1024";
        public static final String ZCODE_NET_VERIFY_ERROR = "Z1025";
        public static final String ZCODE_NET_VERIFY_SUCCESS = "Z1100";
        /** Followed by the gateway's sub-code when the verification does not pass. */
        public static final String ZCODE_VERIFY_FAIL_PREFIX = "Z1200_";
    }
}
