/*
 * Stand-in for Qiniu's upload server and the download domain of its bucket (neither can be reached
 * here): it signs upload tokens as the service hands them out, takes the SDK's form upload (a
 * multipart POST to the upload host's root with the fields token, key and file), keeps the bytes
 * under their key (the file's Qiniu etag when no key is given) and answers the token's returnBody
 * with $(key) and $(etag) filled in. It also takes the app's own voice upload (a multipart POST of
 * one file to apiv1/audio/upload, answered {"code":"success","file":<key>}). A GET of /<key>, or of
 * a voice clip's apiv1/audio/download?audio=<key>, serves the file back; an account's picture is
 * served by its account id (apiv1/account/avatar?account_id=<id>).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UploadServer {

    private static final String ACCESS_KEY = "standin";
    private final byte[] secretKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    /** The stored files by key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Store store;

    UploadServer(Store store) {
        this.store = store;
    }

    /** A token for one upload to the bucket, valid for an hour, whose answer names the key. */
    public String token(String bucket) throws Exception {
        JSONObject policy = new JSONObject().put("scope", bucket)
                .put("deadline", System.currentTimeMillis() / 1000 + 3600)
                .put("returnBody", "{\"ret\":\"success\",\"key\":$(key),\"hash\":$(etag)}");
        String encoded = base64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    private String sign(String encodedPolicy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
        return base64(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
    }

    /** The address of the bucket's CDN, under which the service answers a stored picture key. */
    static final String CDN = "https://cdn.app.example/";

    /** A JSON array of pictures as the service answers them: a bare key becomes its CDN address. */
    static JSONArray addresses(String images) throws Exception {
        JSONArray list = new JSONArray(images == null || images.isEmpty() ? "[]" : images);
        for (int i = 0; i < list.length(); i++) {
            String image = list.getString(i);
            if (!image.isEmpty() && !image.startsWith("http://") && !image.startsWith("https://")) {
                list.put(i, CDN + image);
            }
        }
        return list;
    }

    /** Answers an upload or a download; false for any other request. */
    boolean serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean voice = path.matches("/(app/)?apiv1/audio/upload");
        if ("POST".equals(exchange.getRequestMethod()) && ("/".equals(path) || voice) && type != null
                && type.startsWith("multipart/form-data")) {
            try {
                upload(exchange, type, voice);
            } catch (Exception e) {
                answer(exchange, 500, "application/json", error(String.valueOf(e.getMessage())));
            }
            return true;
        }
        // A voice clip's address is apiv1/audio/download?audio=<key> (under /app/ in some callers).
        String query = exchange.getRequestURI().getQuery();
        String key = path.matches("/(app/)?apiv1/audio/download") && query != null && query.startsWith("audio=")
                ? query.substring(6) : path.substring(1);
        // A user's picture by account (the image host's service/apiv1/account/avatar?account_id=<id>): the one it set.
        if (path.matches("/(service/)?apiv1/account/avatar") && query != null && query.startsWith("account_id=")) {
            Store.Account account = store.accounts.get(PayEndpoints.parseInt(query.substring(11), 0));
            key = account == null || account.avatarName == null ? "" : account.avatarName.replace(CDN, "");
        }
        byte[] file = "GET".equals(exchange.getRequestMethod()) ? files.get(key) : null;
        if (file == null) {
            return false;
        }
        answer(exchange, 200, types.getOrDefault(key, "application/octet-stream"), file);
        return true;
    }

    private void upload(HttpExchange exchange, String type, boolean voice) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        String fileType = null;
        // Read byte for byte as ISO-8859-1, so the file's bytes come back unchanged.
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.replaceFirst("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : body.split(Pattern.quote("\r\n" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            // The file is the part named "file" (Qiniu), or the one that carries a file name.
            String field = part.substring(0, head).contains("filename=") ? "file" : name.group(1);
            fields.put(field, part.substring(head + 4));
            if ("file".equals(field)) {
                Matcher t = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(part);
                fileType = t.find() && t.start() < head ? t.group(1) : "application/octet-stream";
            }
        }
        if (voice) {
            String answer = ServiceStandIn.fail("file is empty");
            if (fields.get("file") != null && !fields.get("file").isEmpty()) {
                byte[] clip = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
                String key = etag(clip);
                files.put(key, clip);
                types.put(key, fileType);
                answer = ServiceStandIn.success().put("file", key).toString();
            }
            answer(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = fields.get("token");
        String[] t = token == null ? new String[0] : token.split(":");
        JSONObject policy = t.length == 3 && ACCESS_KEY.equals(t[0]) && sign(t[2]).equals(t[1])
                ? new JSONObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)) : null;
        if (policy == null || policy.getLong("deadline") < System.currentTimeMillis() / 1000) {
            answer(exchange, 401, "application/json", error(policy == null ? "bad token" : "expired token"));
            return;
        }
        if (fields.get("file") == null || fields.get("file").isEmpty()) {
            answer(exchange, 400, "application/json", error("file is empty"));
            return;
        }
        byte[] data = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
        String etag = etag(data);
        String key = fields.containsKey("key") ? new String(fields.get("key").getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8) : etag;
        files.put(key, data);
        types.put(key, fileType);
        String answer = policy.getString("returnBody").replace("$(key)", JSONObject.quote(key))
                .replace("$(etag)", JSONObject.quote(etag));
        answer(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Qiniu's etag: the SHA-1 of the bytes (of each 4 MB block's SHA-1s when larger), prefixed and URL-safe Base64. */
    static String etag(byte[] data) throws Exception {
        int block = 4 * 1024 * 1024;
        ByteArrayOutputStream sums = new ByteArrayOutputStream();
        for (int at = 0; at < data.length || at == 0; at += block) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data, at, Math.min(block, data.length - at));
            sums.write(sha1.digest());
        }
        byte[] sum = sums.size() == 20 ? sums.toByteArray() : MessageDigest.getInstance("SHA-1").digest(sums.toByteArray());
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(sums.size() == 20 ? 0x16 : 0x96);
        tag.write(sum);
        return base64(tag.toByteArray());
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    /** Qiniu's error answer: {"error": message}. */
    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.getResponseHeaders().add("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
