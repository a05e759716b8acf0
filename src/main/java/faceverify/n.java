package faceverify;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

/**
 * The init protocol: a, the face config as a JSON text; c, the same parsed by a(a).
 */
public class n {
    public String a;
    public j c;

    public void a(String content) {
        c = TextUtils.isEmpty(content) ? null : JSON.parseObject(content, j.class);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(a);
    }
}
