/*
 * Small blocking HTTP/1.1 server. An accept thread polls the ServerSocket with a one-second
 * timeout so it notices the running flag, and hands each connection to its own daemon thread. That
 * thread reads one request (request line, headers, optional Content-Length body) and dispatches on
 * an exact "METHOD path" key or the longest registered prefix ending in "/". It then writes one
 * response marked Connection: close and closes the socket. Handlers signal a 400 by throwing
 * IllegalArgumentException; any other exception becomes a 500.
 */
package com.ixlebex.probe;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 支持同时处理多个请求。Accept 循环独占 ServerSocket，每个连接在独立线程处理。
 * 路由支持「method + path」全等匹配，也支持「method + path-prefix/」前缀匹配。
 */
public final class MiniHttpServer {
    /**
     * A Content-Length above this yields 413 without reading the body.
     */
    public static final int MAX_BODY_BYTES = 64 * 1024;
    /**
     * Cap on the request line and each header line; a longer line throws IOException, so the
     * connection closes with no response.
     */
    private static final int MAX_LINE_BYTES = 8 * 1024;
    /**
     * Read timeout per connection; a stalled client ends in SocketTimeoutException, which is
     * logged, and the socket is closed.
     */
    private static final int SOCKET_TIMEOUT_MS = 15_000;

    public interface Logger { void log(String line); }

    /** 请求 */
    public static final class Request {
        public String method = "";
        public String path = "";
        public String query = "";
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
        /**
         * Header names are stored lowercased, so lookups by any case match.
         */
        public String header(String name) { return headers.get(name.toLowerCase(Locale.US)); }
        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** 取 query 参数，不存在返回 null；自动 URL 解码 */
        public String param(String name) {
            // First match wins. A bare key with no '=' gives "", and a missing key gives null.
            // Keys are compared raw, only values are decoded: with query "a&b=x%20y", param("a")
            // is "" and param("b") is "x y".
            if (query == null || query.isEmpty()) return null;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    if (pair.equals(name)) return "";
                } else if (pair.substring(0, eq).equals(name)) {
                    return urlDecode(pair.substring(eq + 1));
                }
            }
            return null;
        }
    }

    /** 响应 */
    public static final class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];

        public static Response json(int status, String json) {
            Response r = new Response(); r.status = status;
            r.contentType = "application/json; charset=utf-8";
            r.body = json.getBytes(StandardCharsets.UTF_8); return r;
        }
        /** HTML 页面 */
        public static Response html(String html) {
            Response r = new Response(); r.status = 200;
            r.contentType = "text/html; charset=utf-8";
            r.body = html.getBytes(StandardCharsets.UTF_8); return r;
        }
        public static Response text(int status, String text) {
            Response r = new Response(); r.status = status;
            r.contentType = "text/plain; charset=utf-8";
            r.body = text.getBytes(StandardCharsets.UTF_8); return r;
        }
    }

    public interface Handler { Response handle(Request request) throws Exception; }

    private final Map<String, Handler> handlers = new HashMap<>();
    /**
     * Keeps registration order for prefix scanning. Registering the same key again replaces the
     * handler but adds a second entry here.
     */
    private final List<String[]> routes = new ArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private int port = 0;
    private Logger logger;
    /**
     * Refreshed on every loop pass, which happens at least once a second thanks to the accept
     * timeout.
     */
    private volatile long lastAcceptLoopTick = 0;  // accept 循环最近一次活跃时间戳
    /**
     * Only the accept thread increments it; volatile lets other threads read a recent value.
     */
    private volatile long acceptedCount = 0;       // 累计接受连接数

    public void setLogger(Logger logger) { this.logger = logger; }

    public void route(String method, String path, Handler handler) {
        handlers.put(method + " " + path, handler);
        routes.add(new String[]{ method, path });
    }

    public int port() { return port; }
    public boolean isRunning() { return running.get(); }
    public long acceptedCount() { return acceptedCount; }
    /** 健康状态：60 秒内 accept 循环有活动即为健康 */
    public boolean isHealthy() {
        if (!running.get()) return false;
        long last = lastAcceptLoopTick;
        if (last == 0) return true; // 刚启动未检测完
        // The loop normally ticks every second, so a gap of 60 seconds or more means the accept
        // thread has stalled or died.
        return System.currentTimeMillis() - last < 60_000;
    }

    /**
     * Returns the existing port if already running. With preferredPort 0 the OS picks a free port,
     * and port records the one actually bound.
     */
    public synchronized int start(int preferredPort) throws IOException {
        if (running.get()) return port;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(preferredPort));
        serverSocket.setSoTimeout(1000); // 每秒检查 running 标志
        port = serverSocket.getLocalPort();
        running.set(true);
        lastAcceptLoopTick = System.currentTimeMillis();
        acceptThread = new Thread(this::acceptLoop, "probe-http");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("HTTP 服务启动，端口 " + port);
        return port;
    }

    public synchronized void stop() {
        // Closing the socket makes a blocked accept throw SocketException, and with running false
        // the loop breaks. Connection threads already started are not waited for.
        running.set(false);
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        serverSocket = null;
        log("HTTP 服务停止");
    }

    private void acceptLoop() {
        log("accept 循环开始");
        while (running.get()) {
            lastAcceptLoopTick = System.currentTimeMillis();
            Socket client;
            try {
                client = serverSocket.accept();
                if (client == null) continue;
            } catch (SocketTimeoutException ignored) {
                // 正常超时 — 继续循环检查 running 标志
                continue;
            } catch (SocketException e) {
                // While still running, the error is treated as transient: it is logged, then the
                // loop retries after a pause.
                if (running.get()) {
                    log("accept SocketException: " + e.getMessage());
                    // serverSocket 可能还活着，继续
                } else break; // Socket 关闭导致的异常，正常退出
                // The 200 ms pause keeps repeated failures from spinning the CPU.
                sleepQuiet(200);
                continue;
            } catch (IOException e) {
                if (running.get()) {
                    log("accept IOException: " + e.getMessage());
                } else break;
                sleepQuiet(200);
                continue;
            } catch (Throwable t) {
                log("accept 未预期异常: " + t);
                sleepQuiet(200);
                continue;
            }
            acceptedCount++;
            try {
                Thread handlerThread = new Thread(() -> handleClient(client),
                        "probe-http-conn");
                handlerThread.setDaemon(true);
                handlerThread.start();
            } catch (Throwable t) {
                log("创建处理线程失败: " + t);
                // If the handler thread cannot be started, the socket is closed here, since
                // nothing else would close it.
                try { client.close(); } catch (IOException ignored) {}
            }
        }
        log("accept 循环退出");
    }

    private static void sleepQuiet(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt(); }
    }

    private void handleClient(Socket socket) {
        try {
            // Exactly one request is served per connection, matching the Connection: close header
            // written back.
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Request req;
            // A body over MAX_BODY_BYTES is refused with 413 before any handler runs.
            try { req = readRequest(in); }
            catch (IllegalArgumentException tooLarge) {
                writeResponse(out, Response.json(413, "{\"error\":\"" + esc(tooLarge.getMessage()) + "\"}"));
                return;
            }
            // Empty streams, short request lines, a non-numeric or negative Content-Length and a
            // body shorter than it all yield null here and get a 400 reply.
            if (req == null) { writeResponse(out, Response.text(400, "bad request")); return; }
            log(req.method + " " + req.path + (req.query.isEmpty() ? "" : "?" + req.query) + "  body=" + req.body.length);
            Handler h = findHandler(req);
            Response resp;
            if (h == null) resp = Response.json(404, "{\"error\":\"not found\"}");
            else {
                // A handler's IllegalArgumentException becomes 400 with its message, and any other
                // exception becomes 500 with the exception text, escaped for JSON.
                try { resp = h.handle(req); }
                catch (IllegalArgumentException e) { resp = Response.json(400, "{\"error\":\"" + esc(e.getMessage()) + "\"}"); }
                catch (Exception e) { log("处理异常: " + e); resp = Response.json(500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}"); }
            }
            writeResponse(out, resp);
        } catch (Exception e) {
            log("连接异常: " + e);
        } finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /** 精确匹配优先；否则按「method + path-prefix」前缀匹配（取最长匹配） */
    private Handler findHandler(Request req) {
        // Example: with "GET /files/" and "GET /files/img/" both registered, "/files/img/a.png"
        // picks the longer prefix. "/files/" itself matches only exactly, since a prefix needs a
        // longer path, and a lone "/" never acts as a prefix.
        Handler h = handlers.get(req.method + " " + req.path);
        if (h != null) return h;
        String best = null;
        for (String[] r : routes) {
            if (!r[0].equals(req.method)) continue;
            String pre = r[1];
            if (pre.length() <= 1 || !pre.endsWith("/")) continue;
            if (req.path.startsWith(pre) && req.path.length() > pre.length()) {
                if (best == null || pre.length() > best.length()) best = pre;
            }
        }
        return best == null ? null : handlers.get(req.method + " " + best);
    }

    /** 前缀路由取尾：path 以 prefix 开头时返回其余部分，否则返回空串 */
    public static String pathTail(String path, String prefix) {
        // Example: path "/files/a" with prefix "/files/" gives "a".
        return path.startsWith(prefix) ? path.substring(prefix.length()) : "";
    }

    private Request readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) return null;
        // Split on single spaces; only the method and target are used, and the HTTP version is
        // ignored.
        String[] parts = first.split(" ");
        if (parts.length < 2) return null;
        Request req = new Request();
        req.method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        int q = target.indexOf('?');
        if (q >= 0) { req.path = target.substring(0, q); req.query = target.substring(q + 1); }
        else { req.path = target; req.query = ""; }

        String line;
        // Headers end at a blank line or end of stream. Lines with no colon, or a colon first, are
        // skipped, and a repeated header keeps its last value.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                    line.substring(colon + 1).trim());
        }
        String lenHeader = req.header("content-length");
        if (lenHeader != null) {
            int length;
            // An unparsable length, such as "12abc", gives null and so a 400 reply.
            try { length = Integer.parseInt(lenHeader); } catch (NumberFormatException e) { return null; }
            if (length < 0) return null;
            if (length > MAX_BODY_BYTES) throw new IllegalArgumentException("请求体超过 " + MAX_BODY_BYTES + " 字节");
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                // End of stream stops the loop early, and the check below turns the short body
                // into a 400.
                if (n < 0) break;
                read += n;
            }
            // A body that ends before Content-Length is a bad request, not a zero-padded one.
            if (read < length) return null;
            req.body = body;
        }
        return req;
    }

    /** 读到 \n 为止（去掉可能的 \r）。到流尽头返回 null。Socket 超时会抛 SocketTimeoutException。 */
    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // Every '\r' is dropped, not only a trailing one. The size check after each write means a
        // line of 8193 bytes throws.
        while ((b = in.read()) >= 0) {
            if (b == '\n') break;
            if (b != '\r') buf.write(b);
            if (buf.size() > MAX_LINE_BYTES) throw new IOException("请求行过长");
        }
        // End of stream with partial data returns that data; null means end of stream with nothing
        // read.
        if (b < 0 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private void writeResponse(OutputStream out, Response resp) throws IOException {
        // Content-Length always comes from the body array, so an empty body sends 0.
        StringBuilder headers = new StringBuilder()
                .append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n")
                .append("Content-Type: ").append(resp.contentType).append("\r\n")
                .append("Content-Length: ").append(resp.body.length).append("\r\n")
                .append("Connection: close\r\n")
                .append("Cache-Control: no-store\r\n")
                .append("\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.UTF_8));
        out.write(resp.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 202: return "Accepted";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 413: return "Payload Too Large";
            case 500: return "Internal Server Error";
            // Unlisted codes still get a status line, with the generic reason "Status".
            default: return "Status";
        }
    }

    private void log(String line) { if (logger != null) logger.log("[HTTP] " + line); }

    static String urlDecode(String s) {
        // Decoding also turns '+' into a space; malformed input such as "%zz" is returned
        // unchanged.
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static String esc(String s) {
        // Makes text safe inside a JSON string literal; null becomes "".
        if (s == null) return "";
        StringBuilder result = new StringBuilder(s.length() + 8);
        for (int index = 0; index < s.length(); index += 1) {
            char character = s.charAt(index);
            switch (character) {
                case '"': result.append("\\\""); break;
                case '\\': result.append("\\\\"); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                default:
                    if (character < 0x20) result.append(String.format("\\u%04x", (int) character));
                    else result.append(character);
            }
        }
        return result.toString();
    }
}
