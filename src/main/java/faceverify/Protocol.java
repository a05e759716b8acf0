/*
 * parseFaceConfig maps content onto FaceConfig, or sets faceConfig to null when content is null or
 * empty. isValid looks at a alone, so a valid protocol may still have no faceConfig.
 */
package faceverify;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

/**
 * The init protocol: a, the face config as a JSON text; faceConfig, the same parsed by parseFaceConfig(a).
 */
public class Protocol {
    public String a;
    public FaceConfig faceConfig;

    public void parseFaceConfig(String content) {
        faceConfig = TextUtils.isEmpty(content) ? null : JSON.parseObject(content, FaceConfig.class);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(a);
    }
}
