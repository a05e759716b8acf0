/*
 * Is the target that Protocol.parseFaceConfig maps the face config JSON onto, with nested Navi and
 * Coll objects. Fields the JSON lacks keep their Java defaults: null, false or 0.
 */
package faceverify;

import com.alibaba.fastjson.JSONObject;

/**
 * The face config of a session's protocol.
 */
public class FaceConfig {
    /** Guide page. */
    public Navi b;
    /** Wish flow settings; a session with a wish config must have them. */
    public JSONObject c;
    /** Record a verify video of the scan. */
    public boolean d;
    /** Colour liveness (photinus). */
    public boolean e;
    /** OCR of the certificate before the face scan. */
    public boolean f;
    /** Face collection. */
    public Coll g;

    /**
     * Null when the JSON had no guide page entry.
     */
    public Navi getNavi() {
        return b;
    }

    /**
     * Null likewise when there is no face collection entry.
     */
    public Coll getColl() {
        return g;
    }

    public static class Navi {
        public boolean enable;
        public String url;

        public boolean isEnable() {
            return enable;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Coll {
        /** Retries allowed after a time-out. */
        public int a;
        /** Countdown seconds. */
        public int g;
    }
}
