package com.galtetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's API server, which can't be had: a small working replacement on the JDK's
 * HTTP server, bound to a free loopback port, holding all its state in memory. Each area of the
 * API is a class in this package that registers its endpoints here (see the constructor). Replies
 * use the server's envelope: {"resultDict": {"result": "1"|"0", "message": ..., fields...}}.
 * Endpoints posted with a token answer 401 without a valid one. Uploaded photos are served back
 * under /photos/.
 */
public class StubServer {

    /** One call: its form or multipart fields, uploaded files and the caller's account. */
    public static class Call {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public Account account;

        Call(String path) {
            this.path = path;
        }

        public String get(String key) {
            return params.get(key);
        }

        public String get(String key, String defaultValue) {
            String value = params.get(key);
            return value == null ? defaultValue : value;
        }

        public int getInt(String key, int defaultValue) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public boolean getBool(String key) {
            String value = params.get(key);
            return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
        }
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A reply with its own HTTP status, for the OAuth-style login. */
    public static class Status {
        final int code;
        final JSONObject body;

        public Status(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Handler> mHandlers = new HashMap<>();
    private final Map<String, Boolean> mNeedsAuth = new HashMap<>();
    private final Map<Class<?>, Object> mApis = new HashMap<>();
    public final List<String> calls = new ArrayList<>();

    public final Accounts accounts = new Accounts(this);

    // The server's own settings
    public String appMode = "native";
    public String registerPage = "Full";
    public String culture = "en-US";
    /** "0" none, "1" forced update, "2" optional update */
    public String forceUpdate = "0";
    public boolean maintenance = false;
    public String statusMessage = "";
    /** An announcement image (a path under this server) with its links, shown on start when set. */
    public String announcementImage = "";
    public String announcementLink = "";

    public StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::serve);
        register(new GeneralApi(this));
        register(new AccountApi(this));
        register(new MemberApi(this));
        register(new ProfileApi(this));
        register(new YesNoApi(this));
        register(new ChatApi(this));
        register(new UserBCApi(this));
        register(new BlogApi(this));
        register(new PhotoApi(this));
        register(new SettingsApi(this));
        register(new PaymentApi(this));
    }

    private void register(Object api) {
        mApis.put(api.getClass(), api);
    }

    @SuppressWarnings("unchecked")
    public <T> T api(Class<T> type) {
        return (T) mApis.get(type);
    }

    public StubServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** An endpoint that needs a valid bearer token. */
    public void auth(String path, Handler handler) {
        mHandlers.put(path.toLowerCase(Locale.ROOT), handler);
        mNeedsAuth.put(path.toLowerCase(Locale.ROOT), true);
    }

    /** An endpoint open to all; call.account is set when a valid token comes with it. */
    public void open(String path, Handler handler) {
        mHandlers.put(path.toLowerCase(Locale.ROOT), handler);
        mNeedsAuth.put(path.toLowerCase(Locale.ROOT), false);
    }

    // ===== replies =====

    public static JSONObject ok(Object... fields) throws JSONException {
        return envelope("1", "", fields);
    }

    public static JSONObject fail(String message, Object... fields) throws JSONException {
        return envelope("0", message, fields);
    }

    public static JSONObject envelope(String result, String message, Object... fields) throws JSONException {
        JSONObject resultDict = new JSONObject();
        resultDict.put("result", result);
        resultDict.put("message", message);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            resultDict.put((String) fields[i], fields[i + 1]);
        }
        return new JSONObject().put("resultDict", resultDict);
    }

    // ===== HTTP =====

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/photos/")) {
                byte[] data;
                synchronized (this) {
                    data = accounts.photoBytes(path.substring("/photos/".length()));
                }
                send(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data, "image/jpeg");
                return;
            }
            Call call = new Call(path);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                call.headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
            }
            parseForm(exchange.getRequestURI().getRawQuery(), call.params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), call);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), call.params);
            }
            String key = path.toLowerCase(Locale.ROOT);
            if (key.startsWith("/api/")) {
                key = key.substring(5);
            }
            Object reply;
            int code = 200;
            synchronized (this) {
                calls.add(path);
                Handler handler = mHandlers.get(key);
                call.account = accounts.byAuthorization(call.headers.get("authorization"));
                if (handler == null) {
                    send(exchange, 404, "{\"Message\":\"No such endpoint\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
                if (mNeedsAuth.get(key) && call.account == null) {
                    send(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
                reply = handler.handle(call);
            }
            if (reply instanceof Status) {
                code = ((Status) reply).code;
                reply = ((Status) reply).body;
            }
            send(exchange, code, String.valueOf(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, ("{\"Message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] data, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
        exchange.close();
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // after the CRLF
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\"")) {
                call.files.put(name, content);
            } else {
                call.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String between(String text, String from, String to) {
        int a = text.indexOf(from);
        if (a < 0) {
            return "";
        }
        a += from.length();
        return text.substring(a, text.indexOf(to, a));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
