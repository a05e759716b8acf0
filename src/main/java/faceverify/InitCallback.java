/*
 * Takes init's outcome on a worker thread: onSuccess with the parsed answer, onServerError for a
 * non-OK retCode, onError for network failures.
 */
package faceverify;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.WishConfig;

/**
 * Answer of the gateway's init call.
 */
public interface InitCallback {
    void onSuccess(String protocol, OSSConfig config, WishConfig wishConfig);

    void onServerError(String code, String msg);

    void onError(String code, String msg);
}
