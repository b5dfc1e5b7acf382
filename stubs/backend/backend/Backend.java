// Stand-in for the app's backend server: core part (HTTP transport, routing of /api/v1/<endpoint>,
// form and multipart parsing, the code/message/data envelope, paging, uploads and file serving).
// State lives in memory (Backend.state); the domain endpoints are in the *Api files next to this one.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class Backend {
    public static final int PORT = 18765;
    /** All server state; tests seed and inspect it (see Store). */
    public static final Store state = new Store();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Map<String, Api> ROUTES = new HashMap<>();
    static {
        AccountApi.register(ROUTES);
        CityApi.register(ROUTES);
        ActivityApi.register(ROUTES);
        TeamApi.register(ROUTES);
        ShopApi.register(ROUTES);
        RunApi.register(ROUTES);
        CommunityApi.register(ROUTES);
        ROUTES.put("upload-image", Backend::uploadImage);
    }
    private static Backend running;

    public final int port;
    private final HttpServer server;

    private Backend(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
    }

    /** Starts the server once (later calls return the running instance, while it serves). Threads are daemons. */
    public static synchronized Backend start(int port) {
        if (running != null && System.getProperties().get("backend.server") == running.server) return running;
        try {
            // A test sandbox loads this class again with its own state: the server that another
            // sandbox started (kept in the system properties, shared by all class loaders) gives way.
            Object earlier = System.getProperties().get("backend.server");
            if (earlier instanceof HttpServer) ((HttpServer) earlier).stop(0);
            Backend b = new Backend(port);
            System.getProperties().put("backend.server", b.server);
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread t = new Thread(b.server::start);
            t.setDaemon(true);
            t.start();
            t.join();
            running = b;
            return b;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend start failed on port " + port, e);
        }
    }

    /** Clears all state back to the built-in seed (cities, system info). */
    public static void reset() { state.reset(); }

    public static void main(String[] args) throws InterruptedException {
        start(PORT);
        System.out.println("backend listening on http://127.0.0.1:" + PORT + "/api/v1/");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ transport

    interface Api { Object handle(Req r); }

    /** An error reply: HTTP 200 with this code and message. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** A success reply with its own message (plain return values get "操作成功"). */
    static final class Reply {
        final String message; final Object data;
        Reply(String message, Object data) { this.message = message; this.data = data; }
    }

    /** A raw file body (the excel export). */
    static final class FileBody {
        final byte[] bytes; final String type;
        FileBody(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
    }

    static Reply ok(String message) { return new Reply(message, new LinkedHashMap<>()); }
    static Reply ok(String message, Object data) { return new Reply(message, data); }
    static Fail fail(String message) { return new Fail(1, message); }

    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String root = "";   // http://<Host header>/ of the request

        String p(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        int i(String k) { return toInt(p(k)); }

        /** The user of access_token, or code 20. */
        Map<String, Object> user() {
            Map<String, Object> u = userOrNull();
            if (u == null) throw new Fail(20, "请先登录");
            return u;
        }
        Map<String, Object> userOrNull() {
            Integer id = state.tokens.get(p("access_token"));
            return id == null ? null : state.byId(state.users, id);
        }
        String token() { return p("access_token"); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().trim();
            String name = path.startsWith("/api/v1/") ? path.substring(8) : path.substring(1);
            if (name.startsWith("uploads/")) { serveUpload(ex, name.substring("uploads/".length())); return; }
            if (name.startsWith("sns/headimg/")) { send(ex, 200, "image/png", WeChatApi.headImage(name.substring("sns/headimg/".length()))); return; }
            if (name.startsWith("sns/")) {
                Object answer;
                synchronized (state) { answer = WeChatApi.handle(name, parse(ex)); }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (name.equals("about")) { send(ex, 200, "text/html; charset=utf-8", AccountApi.ABOUT.getBytes(StandardCharsets.UTF_8)); return; }
            name = name.trim();
            if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
            Object out;
            int code = 0;
            String message = "操作成功";
            try {
                Req r = parse(ex);
                Api api = ROUTES.get(name);
                if (api == null) throw fail("接口不存在: " + name);
                synchronized (state) { out = api.handle(r); }
            } catch (Fail f) {
                code = f.code; message = f.getMessage(); out = new LinkedHashMap<>();
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 1; message = "服务器错误: " + e; out = new LinkedHashMap<>();
            }
            if (out instanceof FileBody) { FileBody f = (FileBody) out; send(ex, 200, f.type, f.bytes); return; }
            if (out instanceof Reply) { message = ((Reply) out).message; out = ((Reply) out).data; }
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("code", code);
            env.put("message", message);
            env.put("data", out == null ? new LinkedHashMap<>() : out);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.root = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) parseForm(q, r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) parseMultipart(body, type, r);
        else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    private static void parseForm(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Lenient multipart: reads only Content-Disposition, ignores every other part header. */
    private static void parseMultipart(byte[] body, String type, Req r) {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headEnd < 0 || headEnd > next) { headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); sep = 2; }
            if (headEnd >= 0 && headEnd < next) {
                String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next;
                if (end > 0 && body[end - 1] == '\n') end--;
                if (end > 0 && body[end - 1] == '\r') end--;
                int from = headEnd + sep;
                byte[] content = java.util.Arrays.copyOfRange(body, from, Math.max(from, end));
                String name = null, filename = null;
                for (String h : headers.split("\r?\n")) {
                    if (!h.toLowerCase().startsWith("content-disposition")) continue;
                    name = attr(h, "name");
                    filename = attr(h, "filename");
                }
                if (name != null) {
                    if (filename != null) { r.files.put(name, content); r.fileNames.put(name, filename); }
                    else r.p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String header, String key) {
        for (String a : header.split(";")) {
            a = a.trim();
            if (a.startsWith(key + "=")) return a.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ uploads

    /** upload-image: stores any file and returns its URL on this server (from the request's Host) as src. */
    static Object uploadImage(Req r) {
        r.user();
        byte[] bytes = r.files.get("file");
        if (bytes == null) throw fail("请选择文件");
        String original = r.fileNames.getOrDefault("file", "");
        int dot = original.lastIndexOf('.');
        String ext = dot >= 0 ? original.substring(dot).toLowerCase() : "";
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        state.files.put(name, bytes);
        return ok("上传成功", m("src", r.root + "uploads/" + name));
    }

    private static void serveUpload(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (state) { bytes = state.files.get(name); }
        if (bytes == null) { send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        String n = name.toLowerCase();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".webp") ? "image/webp" : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".gpx") ? "application/gpx+xml" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    // ------------------------------------------------------------------ helpers for the domain files

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static String now() { return LocalDateTime.now().format(TIME); }

    /** Parses "yyyy-MM-dd HH:mm[:ss]" or "yyyy-MM-dd"; null if blank or unreadable. */
    static LocalDateTime time(Object o) {
        String s = str(o).trim();
        try {
            if (s.length() == 10) return LocalDateTime.parse(s + " 00:00:00", TIME);
            if (s.length() == 16) return LocalDateTime.parse(s + ":00", TIME);
            return LocalDateTime.parse(s, TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A map from key/value pairs. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static String str(Object o) { return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString(); }

    static int toInt(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try { return (int) Double.parseDouble(str(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(str(o).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String money(double d) { return String.format("%.2f", d); }

    static List<Integer> ids(String s) {
        List<Integer> out = new ArrayList<>();
        for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(toInt(x));
        return out;
    }

    /** Page of 10 (1-based "page"); everything when no page is sent. */
    static <T> List<T> page(List<T> all, Req r) {
        if (r.p("page").isEmpty()) return all;
        int page = Math.max(1, r.i("page"));
        int from = (page - 1) * 10;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + 10)));
    }

    /** The shared ListsModel wrapper {lists, no_published_num}. */
    static Map<String, Object> lists(List<?> all, Req r, int noPublished) {
        return m("lists", page(all, r), "no_published_num", noPublished);
    }
}
