/*
 * Stand-in for the merchant service that the app calls (the real one can't be had here): a small
 * HTTP server on the JDK's com.sun.net.httpserver that keeps its data in memory and answers
 * apiv1/<area>/<action> in the JSON shape that the app's parsers read, from what earlier calls
 * stored. Point the app at it with -Dmerchant.service=http://127.0.0.1:<port> (ServiceHosts).
 * Each area adds its endpoints with handle(path, Endpoint).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ServiceStandIn {

    /** One endpoint: answers a request with the JSON text to send back. */
    public interface Endpoint {
        String answer(Call call) throws Exception;
    }

    /** A request as the endpoints see it: its parameters, JSON body and signed-in account. */
    public class Call {
        public final Map<String, String> params;
        public final String body;
        final Map<String, String> cookies;
        String newSession;

        Call(Map<String, String> params, String body, Map<String, String> cookies) {
            this.params = params;
            this.body = body;
            this.cookies = cookies;
        }

        public String param(String name) {
            return params.get(name);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        /** The account of this request's session cookie, or null when not signed in. */
        public Store.Account account() {
            String token = cookies.get(SESSION_COOKIE);
            return token == null ? null : store.byToken.get(token);
        }

        /** Signs this client in as the account: the answer sets its session cookie. */
        public void signIn(Store.Account account) {
            newSession = account.token;
        }
    }

    static final String SESSION_COOKIE = "wn_session";

    public final Store store = new Store();
    /** Qiniu's upload server and download domain, on this same server. */
    public final UploadServer uploads = new UploadServer(store);
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();
    private HttpServer server;

    /** Starts a stand-in with every area's endpoints on 127.0.0.1 at this port, 0 for a free one. */
    public static ServiceStandIn start(int port) throws IOException {
        ServiceStandIn standIn = new ServiceStandIn();
        AccountEndpoints.register(standIn);
        EntityEndpoints.register(standIn);
        LocationEndpoints.register(standIn);
        ImageEndpoints.register(standIn);
        ShopSetupEndpoints.register(standIn);
        ShopPageEndpoints.register(standIn);
        TaskEndpoints.register(standIn);
        ChatEndpoints.register(standIn);
        MeEndpoints.register(standIn);
        MessageEndpoints.register(standIn);
        NotificationEndpoints.register(standIn);
        PayEndpoints.register(standIn);
        OrderEndpoints.register(standIn);
        VoucherEndpoints.register(standIn);
        BookingEndpoints.register(standIn);
        SeckillEndpoints.register(standIn);
        ScanEndpoints.register(standIn);
        CommodityEndpoints.register(standIn);
        HelperEndpoints.register(standIn);
        MomentEndpoints.register(standIn);
        standIn.listen(port);
        return standIn;
    }

    public void handle(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the app as -Dmerchant.service. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (uploads.serve(exchange)) {
            return;
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(app/)?", "");
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        }
        Map<String, String> cookies = new HashMap<String, String>();
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String pair : cookieHeader.split(";\\s*")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        Call call = new Call(params, body, cookies);
        Endpoint endpoint = endpoints.get(path);
        int status = 200;
        String answer;
        try {
            answer = endpoint == null ? null : endpoint.answer(call);
            if (answer == null) {
                status = 404;
                answer = fail("not found");
            }
        } catch (Exception e) {
            status = 500;
            answer = fail(String.valueOf(e.getMessage()));
        }
        if (call.newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + call.newSession + "; Path=/");
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        // Every answer is made from the current data, so the app keeps none in its response cache.
        exchange.getResponseHeaders().add("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!value.isEmpty() || !into.containsKey(name)) {
                into.put(name, value);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** {"code":"success"} with the given extra fields. */
    public static JSONObject success() throws Exception {
        return new JSONObject().put("code", "success");
    }

    /** The error reply that the app's parsers read: a code other than success and its message. */
    public static String fail(String message) {
        return failWith("fail", message);
    }

    public static String failWith(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("error_message", message).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in on the port given (8088 when none) until the process ends. */
    public static void main(String[] args) throws IOException {
        ServiceStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("service stand-in at " + standIn.baseUrl());
    }
}
