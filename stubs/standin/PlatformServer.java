// Stand-in for the platform's servers (branch, common, account, bill, content, push): one plain
// in-process HTTP server on 127.0.0.1 that answers in the platform's envelope
// {"status":1,"result":{..}} / {"status":0,"error":{"errorCode":N,"errorType":".."}}. Each area's
// routes file (CommonRoutes, AccountRoutes, BillingRoutes, PushRoutes) registers its paths and
// keeps its state in memory; register() resets that state, so every start() begins empty.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {

    public interface Handler {
        /** Returns the "result" object; an ApiError becomes the error envelope. */
        JSONObject handle(Call c) throws ApiError;
    }

    public static final class Call {
        public final String method, path;
        /** Query string + form body (+ top-level JSON body fields, + multipart text parts). */
        public final Map<String, String> params;
        /** JSON body, or null. */
        public final JSONObject json;
        /** Lower-case names, first value of each. */
        public final Map<String, String> headers;
        /** Multipart file parts by part name (their file names are in params). */
        public final Map<String, byte[]> files;

        Call(String method, String path, Map<String, String> params, JSONObject json,
             Map<String, String> headers, Map<String, byte[]> files) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.json = json;
            this.headers = headers;
            this.files = files;
        }

        /** Text after "Bearer " in Authorization, or null. */
        public String bearer() {
            String auth = headers.get("authorization");
            if (auth == null || !auth.startsWith("Bearer "))
                return null;
            return auth.substring("Bearer ".length());
        }
    }

    public static final class ApiError extends Exception {
        final int code;
        final String type;

        public ApiError(int code, String type) {
            super(code + " " + type);
            this.code = code;
            this.type = type;
        }
    }

    /**
     * The SDK builds some service URLs once per process (static finals), so a server started
     * again in the same process takes the port of the previous one when it is free.
     */
    private static int sLastPort;

    /** Game code of each client secret, as the calls that name both (push, common) tell it. */
    private static final Map<String, Integer> GAMES = new ConcurrentHashMap<>();
    /** The game code the last call naming one gave (maintenance, notice, policy calls name only it). */
    private static volatile int sLastGame;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    private PlatformServer(HttpServer server) {
        this.server = server;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    public static synchronized PlatformServer start() {
        PlatformServer s = new PlatformServer(bind());
        GAMES.clear();
        sLastGame = 0;

        s.on("/branch", c -> {
            JSONObject urls = new JSONObject();
            try {
                urls.put("common_url", s.url() + "/common");
                urls.put("account_url", s.url() + "/account");
                urls.put("bill_url", s.url() + "/bill");
                urls.put("content_url", s.url() + "/content");
                urls.put("push_url", s.url() + "/push");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return urls;
        });

        CommonRoutes.register(s);
        AccountRoutes.register(s);
        BillingRoutes.register(s);
        PushRoutes.register(s);

        s.server.start();
        System.setProperty("galvano.hosts", s.url());
        return s;
    }

    private static HttpServer bind() {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            if (sLastPort != 0) {
                try {
                    return HttpServer.create(new InetSocketAddress(loopback, sLastPort), 0);
                } catch (BindException taken) {
                    // fall through to a new free port
                }
            }
            HttpServer created = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            sLastPort = created.getAddress().getPort();
            return created;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not bind", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String branchUrl() {
        return url() + "/branch";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    // Helpers every routes file uses.

    /** The named parameter, or "" when the call did not send it. */
    static String value(Call c, String name) {
        String v = c.params.get(name);
        return v == null ? "" : v;
    }

    /** The named parameter; a missing or empty one is refused with -600. */
    static String required(Call c, String name) throws ApiError {
        String v = value(c, name);
        if (v.isEmpty())
            throw new ApiError(-600, "INVALID_PARAMETER_" + name);
        return v;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An object of the given key, value pairs. */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * The game a client secret plays: the code a call gave with this secret, else the game the
     * clients last named (one device plays one game here), else 0.
     */
    static int gameOf(String clientSecret) {
        Integer code = clientSecret == null ? null : GAMES.get(clientSecret);
        return code != null ? code : sLastGame;
    }

    private static void learnGame(Call call) {
        String secret = call.params.containsKey("client_secret") ? call.params.get("client_secret") : call.params.get("c");
        String game = call.params.containsKey("game_code") ? call.params.get("game_code") : call.params.get("gcode");
        if (game == null)
            return;
        try {
            int code = Integer.parseInt(game);
            sLastGame = code;
            if (secret != null && !secret.isEmpty())
                GAMES.put(secret, code);
        } catch (NumberFormatException e) {
            // not a game code
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = routes.get(path);
            if (handler == null) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }

            Call call = readCall(exchange, path);
            learnGame(call);
            JSONObject envelope = new JSONObject();
            try {
                JSONObject result = handler.handle(call);
                envelope.put("status", 1);
                envelope.put("result", result == null ? new JSONObject() : result);
            } catch (ApiError error) {
                JSONObject body = new JSONObject();
                body.put("errorCode", error.code);
                body.put("errorType", error.type);
                envelope = new JSONObject();
                envelope.put("status", 0);
                // an error without a type answers a failure that names no error, as a gateway may
                if (error.type != null)
                    envelope.put("error", body);
            }
            send(exchange, 200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Call readCall(HttpExchange exchange, String path) throws IOException, JSONException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty())
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }

        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);

        byte[] body = readAll(exchange.getRequestBody());
        String contentType = headers.getOrDefault("content-type", "").toLowerCase();
        JSONObject json = null;
        Map<String, byte[]> files = new HashMap<>();

        if (body.length > 0) {
            if (contentType.contains("json")) {
                json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, String.valueOf(json.get(key)));
                }
            } else if (contentType.startsWith("multipart/form-data")) {
                // the boundary is matched as sent, so not lower-cased
                parseMultipart(body, headers.getOrDefault("content-type", ""), params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        return new Call(exchange.getRequestMethod(), path, Collections.unmodifiableMap(params), json,
                Collections.unmodifiableMap(headers), Collections.unmodifiableMap(files));
    }

    private static void parseForm(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Text parts go to params; file parts to files, with their file name in params. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
        int at = contentType.indexOf("boundary=");
        if (at < 0)
            return;
        String boundary = "--" + contentType.substring(at + "boundary=".length()).trim();
        // ISO-8859-1 keeps one char per byte, so binary parts survive the split
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);

            String name = attribute(head, "name");
            if (name == null)
                continue;
            String fileName = attribute(head, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                files.put(name, bytes);
                params.put(name, fileName);
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String name) {
        String marker = " " + name + "=\"";
        int at = head.indexOf(marker);
        if (at < 0)
            marker = ";" + name + "=\"";
        at = head.indexOf(marker);
        if (at < 0)
            return null;
        int start = at + marker.length();
        int end = head.indexOf('"', start);
        return end < 0 ? null : head.substring(start, end);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }
}
