// Stand-in for the clinic's server: the agent, record sync and patient lookup API the tablet calls, over HTTPS on loopback.
package com.ixlebex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keeps everything in memory. Tasks and previews wait in queues per printer until the agent
 * reports on them; a handed-out item that gets no report is handed out again after 30 seconds.
 * The certificate is made by the JDK's keytool at start, for localhost and 127.0.0.1.
 */
public final class AgentServer implements AutoCloseable {
    private static final String PASSWORD = "agent-server-stub";
    private static final long REDELIVER_MS = 30_000L;
    private static final List<String> STATUSES = Arrays.asList(
            "LOCAL_QUEUED", "RUNNING", "DONE", "FAILED", "UNKNOWN", "CLOSED_UNKNOWN");

    private static final class Task {
        String id, deliveryId, printerId, status = "PENDING";
        long stateVersion, handedOut;
        Map<String, Object> payload, resolution;
        final List<Map<String, Object>> reports = new ArrayList<>();
    }

    private static final class Preview {
        String id, printerId;
        long handedOut;
        Map<String, Object> payload, result;
    }

    private final int requestedPort;
    private final String token;
    private final Object lock = new Object();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Preview> previews = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> leases = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> releases = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> heartbeats = new LinkedHashMap<>();
    private long nextNumber = 1, sequence;
    private boolean stopped;
    private HttpsServer server;
    private ExecutorService threads;
    private Path dir;
    private X509Certificate certificate;

    /** port 0 picks a free port; token is the tablet key the app must send as X-Agent-Token. */
    public AgentServer(int port, String token) {
        this.requestedPort = port;
        this.token = token;
    }

    public AgentServer start() throws Exception {
        dir = Files.createTempDirectory("agent-server");
        Path keys = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keys.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream input = Files.newInputStream(keys)) { store.load(input, PASSWORD.toCharArray()); }
        certificate = (X509Certificate) store.getCertificate("server");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "agent-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The base URL to save in the app's cloud settings. */
    public String url() { return "https://localhost:" + port(); }

    /** A client TLS context that trusts this server's certificate and nothing else. */
    public SSLContext clientContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("agent-server", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    /** Makes every HttpsURLConnection of this JVM trust the server; returns the factory it replaced. */
    public SSLSocketFactory trustInThisJvm() throws Exception {
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().getSocketFactory());
        return previous;
    }

    /** Writes a PKCS12 trust store (password {@link #PASSWORD}) for -Djavax.net.ssl.trustStore. */
    public Path writeTrustStore() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("agent-server", certificate);
        Path path = dir.resolve("truststore.p12");
        try (OutputStream output = Files.newOutputStream(path)) { trusted.store(output, PASSWORD.toCharArray()); }
        return path;
    }

    public void stop() {
        synchronized (lock) { stopped = true; lock.notifyAll(); }
        if (server != null) server.stop(0);
        if (threads != null) threads.shutdownNow();
        if (dir != null) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
            }
        }
    }

    @Override public void close() { stop(); }

    // ---- operator calls ----

    /** Queues a label task for a printer, printed at print time; returns its task_id. */
    public String queueTask(String printerId, String bianhao, String zhuyuanhao, String zhenduan, int copies) {
        return queueTask(map("printer_id", printerId, "label", map("bianhao", bianhao,
                "zhuyuanhao", zhuyuanhao, "zhenduan", zhenduan), "copies", copies));
    }

    /** Queues a raw task payload; task_id, delivery_id, time_mode, copies and density get defaults. */
    public String queueTask(Map<String, Object> payload) {
        synchronized (lock) {
            Task task = new Task();
            task.payload = defaults(payload, "task_id", "task-" + ++sequence);
            task.payload.putIfAbsent("delivery_id", "d1");
            task.id = String.valueOf(task.payload.get("task_id"));
            task.deliveryId = String.valueOf(task.payload.get("delivery_id"));
            task.printerId = String.valueOf(task.payload.get("printer_id"));
            tasks.put(task.id, task);
            lock.notifyAll();
            return task.id;
        }
    }

    public String queuePreview(String printerId, String bianhao, String zhuyuanhao, String zhenduan, int copies) {
        return queuePreview(map("printer_id", printerId, "label", map("bianhao", bianhao,
                "zhuyuanhao", zhuyuanhao, "zhenduan", zhenduan), "copies", copies));
    }

    /** Queues a raw preview payload; returns its preview_id. */
    public String queuePreview(Map<String, Object> payload) {
        synchronized (lock) {
            Preview preview = new Preview();
            preview.payload = defaults(payload, "preview_id", "preview-" + ++sequence);
            preview.id = String.valueOf(preview.payload.get("preview_id"));
            preview.printerId = String.valueOf(preview.payload.get("printer_id"));
            previews.put(preview.id, preview);
            lock.notifyAll();
            return preview.id;
        }
    }

    /** Sends an operator's resolution (printed, retry or abandon) for a task last reported UNKNOWN. */
    public String resolve(String taskId, String action) {
        synchronized (lock) {
            Task task = tasks.get(taskId);
            if (task == null || !"UNKNOWN".equals(task.status)) throw new IllegalStateException("TASK_NOT_UNKNOWN");
            if (!Arrays.asList("printed", "retry", "abandon").contains(action)) throw new IllegalArgumentException("INVALID_RESOLUTION");
            String actionId = "action-" + ++sequence;
            task.resolution = map("action", action, "action_id", actionId);
            task.handedOut = 0;
            lock.notifyAll();
            return actionId;
        }
    }

    /** The server's view of a task: status, state_version, pending resolution and every report. */
    public Map<String, Object> task(String taskId) {
        synchronized (lock) {
            Task task = tasks.get(taskId);
            return task == null ? null : view(task);
        }
    }

    /** The preview result the agent sent (status, rendered_time, error_code, png bytes), or null. */
    public Map<String, Object> previewResult(String previewId) {
        synchronized (lock) {
            Preview preview = previews.get(previewId);
            return preview == null || preview.result == null ? null : new LinkedHashMap<>(preview.result);
        }
    }

    public Map<String, Object> localRecord(String intentId) {
        synchronized (lock) { return records.get(intentId); }
    }

    public List<Map<String, Object>> localRecords() {
        synchronized (lock) { return new ArrayList<>(records.values()); }
    }

    public List<Map<String, Object>> numberLeases() {
        synchronized (lock) { return new ArrayList<>(leases.values()); }
    }

    public Map<String, Object> lastHeartbeat(String printerId) {
        synchronized (lock) { return heartbeats.get(printerId); }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/".equals(path) || "/index.html".equals(path)) {
                page(exchange);
            } else if (path.startsWith("/operator/")) {
                operator(exchange, path);
            } else if (!path.startsWith("/api/agent/")) {
                send(exchange, 404, map("code", "NOT_FOUND"));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, map("code", "METHOD_NOT_ALLOWED"));
            } else if (!authorized(exchange.getRequestHeaders().getFirst("X-Agent-Token"))) {
                send(exchange, 401, map("code", "AGENT_TOKEN_INVALID"));
            } else {
                Map<String, Object> body = Json.object(read(exchange));
                if (!identifier(body.get("printer_id")) || !identifier(body.get("agent_id"))) {
                    send(exchange, 400, map("code", "AGENT_IDENTITY_REQUIRED"));
                    return;
                }
                switch (path) {
                    case "/api/agent/heartbeat": heartbeat(exchange, body); break;
                    case "/api/agent/poll": poll(exchange, body); break;
                    case "/api/agent/report": report(exchange, body); break;
                    case "/api/agent/preview": previewResult(exchange, body); break;
                    case "/api/agent/local-record": localRecord(exchange, body); break;
                    case "/api/agent/number-lease": numberLease(exchange, body); break;
                    case "/api/agent/number-lease-release": numberRelease(exchange, body); break;
                    case "/api/agent/patient-lookup": patientLookup(exchange, body); break;
                    default: send(exchange, 404, map("code", "NOT_FOUND"));
                }
            }
        } catch (IllegalArgumentException | ClassCastException bad) {
            send(exchange, 400, map("code", "BAD_REQUEST"));
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException failure) {
            send(exchange, 500, map("code", "SERVER_ERROR"));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String presented) {
        return presented != null && MessageDigest.isEqual(presented.getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }

    private void heartbeat(HttpExchange exchange, Map<String, Object> body) throws IOException {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            body.put("received_at", now);
            heartbeats.put((String) body.get("printer_id"), body);
        }
        send(exchange, 200, map("status", "ok", "server_time", now));
    }

    private void poll(HttpExchange exchange, Map<String, Object> body) throws IOException, InterruptedException {
        String query = exchange.getRequestURI().getRawQuery();
        long wait = 0;
        if (query != null && query.startsWith("wait_seconds=")) {
            wait = Math.max(0, Math.min(20, Long.parseLong(query.substring("wait_seconds=".length()))));
            exchange.getResponseHeaders().set("X-Agent-Poll-Wait", "v1");
        }
        String printer = (String) body.get("printer_id");
        long deadline = System.currentTimeMillis() + wait * 1000L;
        List<Object> taskOut = new ArrayList<>(), previewOut = new ArrayList<>();
        synchronized (lock) {
            while (true) {
                long now = System.currentTimeMillis();
                for (Task task : tasks.values()) {
                    if (!task.printerId.equals(printer) || (!task.reports.isEmpty() && task.resolution == null)
                            || (task.handedOut != 0 && now - task.handedOut < REDELIVER_MS)) continue;
                    Map<String, Object> item = new LinkedHashMap<>(task.payload);
                    if (task.resolution != null) {
                        item.put("resolution", new LinkedHashMap<>(task.resolution));
                        item.put("local_state_version", task.stateVersion);
                    }
                    task.handedOut = now;
                    taskOut.add(item);
                }
                for (Preview preview : previews.values()) {
                    if (!preview.printerId.equals(printer) || preview.result != null
                            || (preview.handedOut != 0 && now - preview.handedOut < REDELIVER_MS)) continue;
                    preview.handedOut = now;
                    previewOut.add(new LinkedHashMap<>(preview.payload));
                }
                if (!taskOut.isEmpty() || !previewOut.isEmpty() || stopped || now >= deadline) break;
                lock.wait(deadline - now);
            }
        }
        send(exchange, 200, map("tasks", taskOut, "previews", previewOut,
                "server_time", System.currentTimeMillis()));
    }

    private void report(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object status = body.get("status"), version = body.get("local_state_version");
        if (!STATUSES.contains(status) || !(version instanceof Long) || (Long) version < 1) {
            send(exchange, 400, map("code", "INVALID_REPORT"));
            return;
        }
        Map<String, Object> receipt;
        synchronized (lock) {
            Task task = tasks.get(String.valueOf(body.get("task_id")));
            if (task == null || !task.printerId.equals(body.get("printer_id"))
                    || !task.deliveryId.equals(body.get("delivery_id"))) {
                send(exchange, 404, map("code", "TASK_NOT_FOUND"));
                return;
            }
            boolean seen = false;
            for (Map<String, Object> earlier : task.reports) {
                seen |= earlier.get("event_id") != null && earlier.get("event_id").equals(body.get("event_id"));
            }
            if (!seen) {
                task.reports.add(body);
                // An older report never moves the task back.
                if ((Long) version > task.stateVersion) {
                    task.stateVersion = (Long) version;
                    task.status = (String) status;
                }
                if (task.resolution != null && task.resolution.get("action_id").equals(body.get("resolution_action_id"))) {
                    task.resolution = null;
                }
                lock.notifyAll();
            }
            receipt = map("task_id", task.id, "delivery_id", task.deliveryId,
                    "status", task.status, "state_version", task.stateVersion);
        }
        send(exchange, 200, receipt);
    }

    private void previewResult(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object status = body.get("status"), png = body.get("preview_png_base64");
        if (!"READY".equals(status) && !"FAILED".equals(status) || "READY".equals(status) && !(png instanceof String)) {
            send(exchange, 400, map("code", "INVALID_PREVIEW"));
            return;
        }
        byte[] bytes = png instanceof String ? Base64.getDecoder().decode((String) png) : null;
        synchronized (lock) {
            Preview preview = previews.get(String.valueOf(body.get("preview_id")));
            if (preview == null || !preview.printerId.equals(body.get("printer_id"))) {
                send(exchange, 404, map("code", "PREVIEW_NOT_FOUND"));
                return;
            }
            preview.result = map("status", status, "rendered_time", body.get("rendered_time"),
                    "error_code", body.get("error_code"), "png", bytes);
            lock.notifyAll();
        }
        send(exchange, 200, map("status", "stored", "preview_id", body.get("preview_id")));
    }

    @SuppressWarnings("unchecked")
    private void localRecord(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Map<String, Object> record = body.get("record") instanceof Map
                ? (Map<String, Object>) body.get("record") : new LinkedHashMap<>();
        Object id = record.get("intent_id"), revision = record.get("revision");
        if (!(record.get("original") instanceof Map) || !identifier(id) || !(revision instanceof Long) || (Long) revision < 1) {
            send(exchange, 400, map("code", "INVALID_RECORD"));
            return;
        }
        long kept;
        synchronized (lock) {
            Map<String, Object> stored = records.get(id);
            if (stored == null || (Long) stored.get("revision") < (Long) revision) {
                stored = new LinkedHashMap<>(record);
                stored.put("printer_id", body.get("printer_id"));
                records.put((String) id, stored);
            }
            kept = (Long) stored.get("revision");
        }
        send(exchange, 200, map("status", "acknowledged", "intent_id", id, "revision", kept));
    }

    private void numberLease(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object request = body.get("request_id"), count = body.get("count");
        if (!identifier(request) || !(count instanceof Long) || (Long) count < 1 || (Long) count > 100) {
            send(exchange, 400, map("code", "INVALID_LEASE_REQUEST"));
            return;
        }
        Map<String, Object> lease;
        synchronized (lock) {
            String key = body.get("printer_id") + "|" + request;
            lease = leases.get(key);
            if (lease == null) {
                lease = map("lease_id", "lease-" + ++sequence, "start", nextNumber, "count", count, "width", 6);
                nextNumber += (Long) count;
                leases.put(key, lease);
            }
        }
        send(exchange, 200, lease);
    }

    private void numberRelease(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object request = body.get("request_id");
        if (!identifier(request) || !(body.get("lease_id") instanceof String) || !(body.get("values") instanceof List)) {
            send(exchange, 400, map("code", "INVALID_RELEASE"));
            return;
        }
        synchronized (lock) { releases.putIfAbsent((String) request, body); }
        send(exchange, 200, map("status", "released", "request_id", request));
    }

    /** Answers with the profile from the newest local record whose current inpatient number matches, else 404. */
    @SuppressWarnings("unchecked")
    private void patientLookup(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object wanted = body.get("inpatient_number");
        if (!(wanted instanceof String) || ((String) wanted).trim().isEmpty()) {
            send(exchange, 400, map("code", "INVALID_INPATIENT_NUMBER"));
            return;
        }
        Map<String, Object> found = null, foundRecord = null;
        synchronized (lock) {
            for (Map<String, Object> record : records.values()) {
                Map<String, Object> current = new LinkedHashMap<>((Map<String, Object>) record.get("original"));
                Object history = record.get("history");
                if (history instanceof List) {
                    for (Object edit : (List<Object>) history) {
                        Object changes = edit instanceof Map ? ((Map<String, Object>) edit).get("changes") : null;
                        if (changes instanceof Map) current.putAll((Map<String, Object>) changes);
                    }
                }
                if (wanted.equals(current.get("inpatient_number")) && (found == null
                        || completedAt(record) >= completedAt(foundRecord))) {
                    found = current;
                    foundRecord = record;
                }
            }
        }
        if (found == null) {
            send(exchange, 404, map("code", "PATIENT_NOT_FOUND"));
            return;
        }
        Map<String, Object> profile = map("inpatient_number", wanted,
                "profile_ref", found.get("profile_ref") instanceof String ? found.get("profile_ref")
                        : "record:" + foundRecord.get("intent_id"),
                "label", found.get("diagnosis"), "source_diagnosis", found.get("diagnosis"),
                "source_revision", foundRecord.get("revision"),
                "source_updated_at", foundRecord.get("completed_at"));
        for (String key : Arrays.asList("age", "admission_date", "admission_label", "laterality", "duration", "pain_site")) {
            if (found.get(key) != null) profile.put(key, found.get(key));
        }
        send(exchange, 200, profile);
    }

    private static long completedAt(Map<String, Object> record) {
        return record.get("completed_at") instanceof Long ? (Long) record.get("completed_at") : 0;
    }

    /** A plain page for the cloud workbench: the tasks this server holds. */
    private void page(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<title>云端工作台</title></head><body><h1>云端工作台</h1><table><tr><th>任务</th><th>打印机</th>"
                + "<th>标签</th><th>状态</th></tr>");
        synchronized (lock) {
            for (Task task : tasks.values()) {
                Object label = task.payload.get("label");
                String text = label instanceof Map ? ((Map<?, ?>) label).values().toString() : String.valueOf(label);
                html.append("<tr><td>").append(escape(task.id)).append("</td><td>").append(escape(task.printerId))
                        .append("</td><td>").append(escape(text))
                        .append("</td><td>").append(escape(task.status)).append("</td></tr>");
            }
        }
        byte[] bytes = html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /** Loopback operator calls: POST task, preview, resolve ({task_id, action}); GET state. */
    private void operator(HttpExchange exchange, String path) throws IOException {
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && "/operator/task".equals(path)) {
            send(exchange, 200, map("task_id", queueTask(Json.object(read(exchange)))));
        } else if (post && "/operator/preview".equals(path)) {
            send(exchange, 200, map("preview_id", queuePreview(Json.object(read(exchange)))));
        } else if (post && "/operator/resolve".equals(path)) {
            Map<String, Object> body = Json.object(read(exchange));
            try {
                send(exchange, 200, map("action_id", resolve(String.valueOf(body.get("task_id")),
                        String.valueOf(body.get("action")))));
            } catch (IllegalStateException notUnknown) {
                send(exchange, 409, map("code", notUnknown.getMessage()));
            }
        } else if ("/operator/state".equals(path)) {
            List<Object> taskViews = new ArrayList<>(), previewViews = new ArrayList<>();
            Map<String, Object> state;
            synchronized (lock) {
                for (Task task : tasks.values()) {
                    Map<String, Object> view = view(task);
                    view.put("reports", task.reports.size());
                    taskViews.add(view);
                }
                for (Preview preview : previews.values()) {
                    Object png = preview.result == null ? null : preview.result.get("png");
                    previewViews.add(map("preview_id", preview.id, "printer_id", preview.printerId,
                            "status", preview.result == null ? "PENDING" : preview.result.get("status"),
                            "png_bytes", png == null ? null : ((byte[]) png).length));
                }
                state = map("tasks", taskViews, "previews", previewViews,
                        "records", new ArrayList<>(records.values()), "leases", new ArrayList<>(leases.values()),
                        "releases", new ArrayList<>(releases.values()), "heartbeats", new LinkedHashMap<>(heartbeats));
            }
            send(exchange, 200, state);
        } else {
            send(exchange, 404, map("code", "NOT_FOUND"));
        }
    }

    private static Map<String, Object> view(Task task) {
        return map("task_id", task.id, "delivery_id", task.deliveryId, "printer_id", task.printerId,
                "label", task.payload.get("label"), "status", task.status, "state_version", task.stateVersion,
                "resolution", task.resolution, "reports", new ArrayList<>(task.reports));
    }

    private static Map<String, Object> defaults(Map<String, Object> payload, String idKey, String id) {
        Map<String, Object> value = new LinkedHashMap<>(payload);
        value.putIfAbsent(idKey, id);
        value.putIfAbsent("time_mode", "print");
        value.putIfAbsent("copies", 1);
        value.putIfAbsent("density", 3);
        return value;
    }

    private static boolean identifier(Object raw) {
        return raw instanceof String && ((String) raw).matches("[A-Za-z0-9_-]{1,128}");
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (bytes.size() + count > 4_000_000) throw new IllegalArgumentException("BODY_TOO_LARGE");
                bytes.write(buffer, 0, count);
            }
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = Json.stringify(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> value = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) value.put((String) keyValues[i], keyValues[i + 1]);
        return value;
    }

    /** Starts the server: java AgentServer [port, default 8443] [tablet key, default $AGENT_TOKEN or tablet-key]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String token = args.length > 1 ? args[1] : System.getenv().getOrDefault("AGENT_TOKEN", "tablet-key");
        AgentServer server = new AgentServer(port, token).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Path trustStore = server.writeTrustStore();
        System.out.println("Clinic server stand-in at " + server.url() + " (tablet key: " + token + ")");
        System.out.println("Trust it in the app's JVM: -Djavax.net.ssl.trustStore=" + trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("Operator: POST /operator/task|preview {printer_id, label:{bianhao, zhuyuanhao, zhenduan}},"
                + " POST /operator/resolve {task_id, action}, GET /operator/state (curl -k)");
    }
}
