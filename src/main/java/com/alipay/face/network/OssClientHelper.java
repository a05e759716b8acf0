/*
 * Uploads a session's files to an object store over plain HTTP PUT. Callers clear the list with
 * init, queue each file under an index with addUploadFile, then call startUploadFiles. That call
 * copies the list and uploads one file at a time on GatewayClient.executor, asking the listener
 * after each file whether to go on and reporting the count at the end. put signs each request with
 * HMAC-SHA1 over the method, MD5, type, date, token header and resource, and returns null or an
 * error string instead of throwing on network failure.
 */
package com.alipay.face.network;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import faceverify.GatewayClient;

/**
 * Uploads the session's files to the object store: each file is PUT to endpoint/bucket/fileName,
 * signed with the access key secret ("OSS keyId:signature") and carrying the security token. A
 * refused upload reports the store's error code.
 */
public class OssClientHelper {

    /**
     * Every callback runs on the executor thread, not on the thread that called startUploadFiles.
     */
    public interface OssClientUploadListener {
        /** True to go on with the next file. */
        boolean onUploadSuccess(int index, String key, String fileName);

        /** True to go on with the next file. */
        boolean onUploadError(int index, String key, String fileName, String errMsg);

        void onFinish(int processed, int total);
    }

    private static class UploadFile {
        String bucket;
        String fileName;
        byte[] content;
    }

    private static final OssClientHelper INSTANCE = new OssClientHelper();
    /**
     * Takes the first Code element of the store's XML error body.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("<Code>([^<]*)</Code>");

    /**
     * Sorted by index, so uploads always run in ascending index order; adding under an existing
     * index replaces that file.
     */
    private final Map<Integer, UploadFile> files = new TreeMap<Integer, UploadFile>();

    public static OssClientHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Clears files queued earlier, so a new session does not upload a previous session's files.
     */
    public synchronized void init() {
        files.clear();
    }

    public synchronized void release() {
        files.clear();
    }

    public synchronized void addUploadFile(int index, String bucket, String fileName, byte[] content) {
        UploadFile file = new UploadFile();
        file.bucket = bucket;
        file.fileName = fileName;
        file.content = content;
        files.put(index, file);
    }

    public synchronized String getUploadFileName(int index) {
        UploadFile file = files.get(index);
        // An unknown index gives an empty name, never null.
        return file == null ? "" : file.fileName;
    }

    public void startUploadFiles(Context context, final String endpoint, final String accessKeyId,
                                 final String accessKeySecret, final String securityToken,
                                 final OssClientUploadListener listener) {
        final Map<Integer, UploadFile> uploads;
        synchronized (this) {
            // Uploads work on a snapshot, so files added or cleared while the upload runs do not
            // change this run.
            uploads = new TreeMap<Integer, UploadFile>(files);
        }
        GatewayClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                int processed = 0;
                for (Map.Entry<Integer, UploadFile> entry : uploads.entrySet()) {
                    UploadFile file = entry.getValue();
                    String error;
                    try {
                        error = put(endpoint, accessKeyId, accessKeySecret, securityToken, file);
                    } catch (Exception e) {
                        // String.valueOf turns a null message into "null", so any throw still
                        // counts as a failure.
                        error = String.valueOf(e.getMessage());
                    }
                    boolean goOn;
                    if (error == null) {
                        // Only stored files are counted. With three files where the second fails
                        // and the listener returns false, onFinish gets 1 and 3.
                        processed++;
                        // The file name is passed as both key and fileName.
                        goOn = listener.onUploadSuccess(entry.getKey(), file.fileName, file.fileName);
                    } else {
                        goOn = listener.onUploadError(entry.getKey(), file.fileName, file.fileName, error);
                    }
                    if (!goOn) {
                        break;
                    }
                }
                listener.onFinish(processed, uploads.size());
            }
        });
    }

    /** Null when stored, else the store's error code. */
    private static String put(String endpoint, String accessKeyId, String accessKeySecret,
                              String securityToken, UploadFile file) throws Exception {
        String contentType = "application/octet-stream";
        // The base64 MD5 is both signed and sent as Content-MD5, so the store can check the body
        // against it.
        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(file.content), Base64.NO_WRAP);
        // RFC 1123 form in GMT with English names whatever the device locale; the same string is
        // signed and sent as the Date header, so both must come from this one value.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String resource = "/" + file.bucket + "/" + file.fileName;
        // The signed lines must match the headers actually sent, in this order. For bucket b and
        // file f.zip, the last line is /b/f.zip.
        String toSign = "PUT\n" + md5 + "\n" + contentType + "\n" + date + "\n"
                + "x-oss-security-token:" + securityToken + "\n" + resource;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + resource).openConnection();
        try {
            connection.setConnectTimeout(GatewayClient.TIMEOUT_MS);
            connection.setReadTimeout(GatewayClient.TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Content-MD5", md5);
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("x-oss-security-token", securityToken);
            connection.setRequestProperty("Authorization", "OSS " + accessKeyId + ":" + signature);
            OutputStream out = connection.getOutputStream();
            out.write(file.content);
            out.close();
            int status = connection.getResponseCode();
            // Only 200 counts as stored; every other status becomes an error string.
            if (status == HttpURLConnection.HTTP_OK) {
                return null;
            }
            String body = connection.getErrorStream() == null ? ""
                    : new String(GatewayClient.readAll(connection.getErrorStream()), StandardCharsets.UTF_8);
            Matcher code = ERROR_CODE.matcher(body);
            // If the error body is missing or has no Code element, the status is returned, for
            // example "HTTP 403".
            return code.find() ? code.group(1) : "HTTP " + status;
        } catch (IOException e) {
            // Network failures come back as their message, but signing and digest failures are
            // thrown and caught by the upload loop.
            return String.valueOf(e.getMessage());
        } finally {
            // Runs on every path, including success and error returns.
            connection.disconnect();
        }
    }
}
