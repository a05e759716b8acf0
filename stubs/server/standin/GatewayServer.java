/*
 * Stand-in (stubs/) for the verification gateway and the OSS object store, which are outside
 * servers. One small HTTP server on 127.0.0.1 that answers from the sessions in stubs/sessions.json
 * and from what was really uploaded to it:
 *   POST /gateway/init    {zimId, metaInfo}  -> protocol, OSS config pointing at /oss, wish config
 *   PUT  /oss/bucket/key  signed "OSS keyId:signature" with the security token -> stored
 *   POST /gateway/verify  the uploaded file names            -> checks the files
 *   POST /gateway/ocr     {zimId, imgBase64, docName, isFront} -> name and number
 * Answers are JSON with retCode "OK", or a gateway error code.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class GatewayServer {

    public static final String BUCKET = "faces";
    /** The gateway's code for a session it does not know or can't set up. */
    public static final String SESSION_ERROR = "Z1001";

    private final JSONObject data;
    private final HttpServer server;
    /** Stored objects by "/bucket/key". */
    public final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> verifications = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 with a free port, serving the sessions of the given JSON file. */
    public GatewayServer(String sessionsFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(sessionsFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway/", exchange -> {
            try {
                JSONObject request = JSON.parseObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
                String call = exchange.getRequestURI().getPath().substring("/gateway/".length());
                JSONObject session = data.getJSONObject("sessions").getJSONObject(request.getString("zimId"));
                JSONObject answer = session == null ? answer(SESSION_ERROR, "unknown zim id")
                        : call.equals("init") ? init(request.getString("zimId"), session)
                        : call.equals("verify") ? verify(request, session)
                        : call.equals("ocr") ? ocr(request, session) : null;
                respond(exchange, answer == null ? 404 : 200, answer == null ? "" : answer.toJSONString());
            } catch (Exception e) {
                respond(exchange, 500, String.valueOf(e));
            }
        });
        server.createContext("/oss/", exchange -> {
            try {
                String code = put(exchange);
                // Every store error is answered with status 403 and an XML body holding only a
                // Code element, where OSS also gives its errors a Message, RequestId and HostId,
                // and answers some of them, such as InvalidDigest, with 400.
                respond(exchange, code == null ? 200 : 403,
                        code == null ? "" : "<Error><Code>" + code + "</Code></Error>");
            } catch (Exception e) {
                respond(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
    }

    /** The gateway's URL, for NetworkEnv. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject init(String zimId, JSONObject session) {
        JSONObject answer = answer("OK", "");
        JSONObject protocol = new JSONObject();
        protocol.put("a", session.getJSONObject("config").toJSONString());
        answer.put("protocol", protocol.toJSONString());
        String keyId = session.containsKey("accessKeyId") ? session.getString("accessKeyId")
                : data.getJSONObject("accessKeys").keySet().iterator().next();
        String token = UUID.randomUUID().toString();
        tokens.put(token, zimId);
        JSONObject oss = new JSONObject();
        oss.put("OssEndPoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/oss");
        oss.put("AccessKeyId", keyId);
        oss.put("AccessKeySecret", String.valueOf(data.getJSONObject("accessKeys").getString(keyId)));
        oss.put("SecurityToken", token);
        oss.put("BucketName", BUCKET);
        oss.put("FileNamePrefix", zimId + "/" + token);
        answer.put("ossConfig", oss);
        answer.put("wishConfig", session.getJSONObject("wishConfig"));
        return answer;
    }

    /** Null when stored, else the store's error code. */
    private String put(HttpExchange exchange) throws Exception {
        String resource = exchange.getRequestURI().getPath().substring("/oss".length());
        byte[] content = read(exchange.getRequestBody());
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("OSS ") || !authorization.contains(":")) {
            return "AccessDenied";
        }
        String keyId = authorization.substring(4, authorization.lastIndexOf(':'));
        String secret = data.getJSONObject("accessKeys").getString(keyId);
        if (secret == null) {
            return "InvalidAccessKeyId";
        }
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        if (token == null || !tokens.containsKey(token)) {
            return "InvalidSecurityToken";
        }
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content));
        // A request without a Content-MD5 header fails here with InvalidDigest, unlike OSS, where
        // that header is optional and an empty line takes its place in the string to sign.
        if (!md5.equals(exchange.getRequestHeaders().getFirst("Content-MD5"))) {
            return "InvalidDigest";
        }
        // Only x-oss-security-token is signed here as an OSS header, while OSS signs every x-oss-
        // header, lowercased and sorted by name, so an upload that sends other x-oss- headers
        // fails here with SignatureDoesNotMatch. The Date header is also never compared with the
        // clock, where OSS refuses a request that is too far from its own time.
        String toSign = "PUT\n" + md5 + "\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                + exchange.getRequestHeaders().getFirst("Date") + "\nx-oss-security-token:" + token + "\n" + resource;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        if (!authorization.equals("OSS " + keyId + ":" + signature)) {
            return "SignatureDoesNotMatch";
        }
        store.put(resource, content);
        return null;
    }

    private JSONObject verify(JSONObject request, JSONObject session) throws Exception {
        String zimId = request.getString("zimId");
        JSONObject config = session.getJSONObject("config");
        byte[] face = stored(request.getString("ossFaceFile"), zimId);
        if (face == null || face.length < 2 || (face[0] & 0xff) != 0xFF || (face[1] & 0xff) != 0xD8) {
            return validateFail("S_FACE_FILE", "no JPEG face was uploaded");
        }
        if (config.getBooleanValue("e") && (stored(request.getString("ossPhotinusMetaFile"), zimId) == null
                || stored(request.getString("ossPhotinusVideoFile"), zimId) == null)) {
            return validateFail("S_PHOTINUS_FILES", "the colour files were not uploaded");
        }
        if (config.getBooleanValue("d")) {
            byte[] video = stored(request.getString("ossVerifyVideo"), zimId);
            if (video == null) {
                return validateFail("S_VIDEO_FILE", "the verify video was not uploaded");
            }
            StringBuilder md5 = new StringBuilder();
            for (byte value : MessageDigest.getInstance("MD5").digest(video)) {
                md5.append(String.format("%02x", value & 0xff));
            }
            if (!md5.toString().equals(request.getString("ossVerifyVideoMd5"))) {
                return validateFail("S_VIDEO_MD5", "the verify video's md5 does not match");
            }
        }
        int done = verifications.merge(zimId, 1, Integer::sum);
        JSONObject answer = answer("OK", "");
        int left = session.getIntValue("verifyTimes") - done;
        answer.put("retCodeSub", left > 0 ? "S_NEXT_VERIFY" : "OK");
        answer.put("verifyNextTime", Math.max(left, 0));
        return answer;
    }

    private JSONObject ocr(JSONObject request, JSONObject session) throws IOException {
        JSONObject ocr = session.getJSONObject("ocr");
        byte[] image;
        try {
            image = Base64.getDecoder().decode(String.valueOf(request.getString("imgBase64")));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (ocr == null || !ocr.getString("docName").equals(request.getString("docName"))
                || ImageIO.read(new ByteArrayInputStream(image)) == null) {
            return answer("S_OCR_FAILED", "no " + request.getString("docName") + " could be read");
        }
        JSONObject answer = answer("OK", "");
        answer.put("name", ocr.getString("name"));
        answer.put("num", ocr.getString("num"));
        return answer;
    }

    /** An object uploaded for the session, by the name the client sends: "/bucket/key", or a key of BUCKET. */
    private byte[] stored(String name, String zimId) {
        String resource = name == null ? "" : name.startsWith("/") ? name : "/" + BUCKET + "/" + name;
        return resource.startsWith("/" + BUCKET + "/" + zimId + "/") ? store.get(resource) : null;
    }

    private static JSONObject validateFail(String subCode, String message) {
        JSONObject answer = answer("OK", "");
        answer.put("retCodeSub", subCode);
        answer.put("retMessageSub", message);
        return answer;
    }

    private static JSONObject answer(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("retCode", code);
        answer.put("retMessage", message);
        return answer;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
