/*
 * Makes the gateway calls: init fetches the session's protocol and configs, verify asks for a
 * comparison, ocrIdentify reads one side of a certificate, and recordVerifyError only writes a log
 * event. Each call builds its JSON request, then runs post on the shared executor. post turns
 * every transport, status and parse failure into an IOException, which networkCode maps to an
 * error code, while a readable answer is sorted by its retCode.
 */
package faceverify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.face.ToygerConst;
import com.alipay.face.ToygerPresenter;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.face.log.RecordLevel;
import com.alipay.face.log.RecordService;
import com.alipay.face.network.model.NetworkEnv;
import com.alipay.face.network.model.ValidateParams;
import com.alipay.face.verify.ocr.ZimOcrIdentifyCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The gateway client. Each call POSTs a JSON object to NetworkEnv.url + "/" + the call's name, off
 * the main thread, and answers its callback on that thread. An answer whose retCode is not "OK" is
 * a server error; a failed or timed-out request is a network error.
 */
public class GatewayClient extends NetworkManager {
    /**
     * One cached pool serves all calls: idle threads are reused, and a new thread starts whenever
     * all are busy, so concurrent calls never queue behind each other.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Applied separately to connecting and to each read, so a slow answer can take longer than 15
     * s in total.
     */
    public static final int TIMEOUT_MS = 15000;

    /** Init: the session's protocol, OSS config and wish config for a zim id. */
    public void init(String zimId, String metaInfo, final InitCallback callback) {
        final JSONObject request = new JSONObject();
        request.put("zimId", zimId);
        request.put("metaInfo", metaInfo);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    // The network env is read here on the worker thread, not when init is called.
                    answer = post(ToygerPresenter.INSTANCE.networkEnv, "init", request);
                } catch (IOException e) {
                    callback.onError(networkCode(e), String.valueOf(e.getMessage()));
                    return;
                }
                // A missing retCode also counts as a server error, since "OK".equals(null) is
                // false.
                if (!"OK".equals(answer.getString("retCode"))) {
                    callback.onServerError(answer.getString("retCode"), answer.getString("retMessage"));
                    return;
                }
                // The protocol arrives as raw text; ossConfig and wishConfig are mapped onto their
                // classes.
                callback.onSuccess(answer.getString("protocol"),
                        answer.getObject("ossConfig", OSSConfig.class),
                        answer.getObject("wishConfig", WishConfig.class));
            }
        });
    }

    /** Verify: has the gateway compare the uploaded files of the session. */
    public void verify(final ValidateParams params, final VerifyCallback callback) {
        // The body is built from params on the caller's thread; params.env picks the gateway.
        final JSONObject request = params.toJson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = post(params.env, "verify", request);
                } catch (IOException e) {
                    callback.onError(networkCode(e), String.valueOf(e.getMessage()));
                    return;
                }
                String retCode = answer.getString("retCode");
                String retCodeSub = answer.getString("retCodeSub");
                if (!"OK".equals(retCode)) {
                    callback.onServerError(retCode, answer.getString("retMessage"));
                } else if (answer.getIntValue("verifyNextTime") > 0) {
                    callback.onNextVerify(answer.getIntValue("verifyNextTime"), retCodeSub);
                } else if ("OK".equals(retCodeSub)) {
                    callback.onSuccess();
                } else {
                    // The whole answer goes along as JSON text.
                    callback.onValidateFail(retCodeSub, answer.getString("retMessageSub"), answer.toJSONString());
                }
            }
        });
    }

    /** Records a verify call that did not get an answer. */
    public void recordVerifyError(String subCode) {
        // Only writes an error event with the session's zim id and the given sub code; nothing is
        // sent to the gateway here.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "netVerifyError",
                "zimId", ToygerPresenter.INSTANCE.zimId, "subCode", subCode);
    }

    /** OCR identify: the name and number on one side of a certificate image. */
    public void ocrIdentify(final NetworkEnv env, String imgBase64, String docName, boolean isFront,
                  final ZimOcrIdentifyCallback callback) {
        final JSONObject request = new JSONObject();
        // Unlike init, the zim id is read on the caller's thread while the request is built.
        request.put("zimId", ToygerPresenter.INSTANCE.zimId);
        request.put("imgBase64", imgBase64);
        request.put("docName", docName);
        request.put("isFront", isFront);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = post(env, "ocr", request);
                } catch (IOException e) {
                    callback.onError(networkCode(e), String.valueOf(e.getMessage()));
                    return;
                }
                // Any non-OK answer reaches onError, the same method as a network failure, so the
                // two differ only by code.
                if ("OK".equals(answer.getString("retCode"))) {
                    callback.onSuccess(answer.getString("name"), answer.getString("num"));
                } else {
                    callback.onError(answer.getString("retCode"), answer.getString("retMessage"));
                }
            }
        });
    }

    /**
     * SocketTimeoutException covers both connect and read time-outs. Every other IOException maps
     * to the general network error code, including a missing gateway, an HTTP error or an
     * unreadable answer.
     */
    private static String networkCode(IOException e) {
        return e instanceof SocketTimeoutException ? ToygerConst.ZcodeConstants.ZCODE_NETWORK_TIMEOUT
                : ToygerConst.ZcodeConstants.ZCODE_NETWORK_ERROR;
    }

    private static JSONObject post(NetworkEnv env, String call, JSONObject request) throws IOException {
        // Fails before any connection is opened.
        if (env == null || env.url == null) {
            throw new IOException("no gateway set");
        }
        // The call name follows a slash, so a url ending in /api with call "init" gives
        // .../api/init.
        HttpURLConnection connection = (HttpURLConnection) new URL(env.url + "/" + call).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The request JSON is sent as UTF-8, and the stream is closed before the response is
            // read.
            out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200, even another 2xx, becomes an IOException, so callers
            // report it as a network error rather than a server error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String body = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            // Parse errors are rethrown as IOException, so the single catch in each call covers
            // them too.
            try {
                return JSON.parseObject(body);
            } catch (RuntimeException e) {
                throw new IOException("unreadable answer", e);
            }
        } finally {
            // Runs on every path, including HTTP and parse failures.
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in 8 KB chunks until end of stream and then closes it; MiscUtil uses it
     * for files as well.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
