/*
 * Sends JSON POST requests to an HTTPS agent server and returns the status code with the response
 * body parsed into a map. The constructors normalize the base URL and check the token. post
 * accepts only agent paths, refuses connections that are not HTTPS and refuses redirects, caps the
 * response size, and turns body parse failures into an IOException. cancel shares the volatile
 * flag and the active connection with post: it disconnects an in-flight request, and after cancel
 * every later post fails. The static helpers check receipt maps and choose a polling delay.
 */
package com.ixlebex.probe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

/** Small TLS-only HTTP client for the Agent API envelope. */
public final class AgentClient {
    /**
     * Upper bound on response body bytes; post throws RESPONSE_TOO_LARGE as soon as the buffered
     * total would pass it.
     */
    private static final int MAX_RESPONSE_BYTES = 3_000_000;

    /** Opens the HTTP connection for a request URL. */
    public interface Connections {
        /**
         * Lets callers supply how connections are opened; post still rejects any result that is
         * not an HttpsURLConnection.
         */
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * body is an empty map when the server sends no stream or zero bytes; waitSupported can only
     * be true for the long-poll path.
     */
    public static final class Response {
        public final int status;
        public final Map<String, Object> body;
        public final boolean waitSupported;
        Response(int status, Map<String, Object> body, boolean waitSupported) {
            this.status = status; this.body = body; this.waitSupported = waitSupported;
        }
        /**
         * Only 2xx counts; a 3xx never reaches a Response because post throws REDIRECT_REFUSED
         * first.
         */
        public boolean ok() { return status >= 200 && status < 300; }
    }

    private final String base;
    private final String token;
    private final Connections connections;
    /**
     * Used for both connect and read timeouts, except that the long-poll read timeout is fixed at
     * 30 seconds.
     */
    private int requestTimeout = 10_000;
    /**
     * Published while post runs so that cancel on another thread can disconnect it.
     */
    private volatile HttpURLConnection active;
    private volatile boolean cancelled;

    public AgentClient(String serverUrl, String token) {
        this(serverUrl, token, url -> (HttpURLConnection)url.openConnection());
    }

    /** Request timeout in milliseconds, between one and ten seconds. */
    public AgentClient(String serverUrl, String token, int timeoutMilliseconds) {
        this(serverUrl, token);
        // Inclusive range: 1000 and 10000 are accepted, 999 throws; the URL and token were already
        // validated by the delegated constructor.
        if (timeoutMilliseconds < 1_000 || timeoutMilliseconds > 10_000) {
            throw new IllegalArgumentException("INVALID_TIMEOUT");
        }
        requestTimeout = timeoutMilliseconds;
    }

    public AgentClient(String serverUrl, String token, Connections connections) {
        // Local plain HTTP is never allowed here, so the base is always https.
        base = normalizeBaseUrl(serverUrl, false);
        // The token is sent as a header value, so CR or LF is rejected along with blank input.
        if (token == null || token.trim().isEmpty()
                || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("AGENT_TOKEN_REQUIRED");
        }
        this.token = token;
        this.connections = Objects.requireNonNull(connections);
    }

    /**
     * Port -1 (absent) passes the port check; only an explicit 0 or a value above 65535 fails.
     * Every failure, including URI syntax errors, surfaces as HTTPS_SERVER_URL_REQUIRED.
     */
    public static String normalizeBaseUrl(String serverUrl, boolean allowLocalHttp) {
        try {
            if (serverUrl == null || !serverUrl.equals(serverUrl.trim())
                    || serverUrl.matches(".*[\\s\\p{Cntrl}].*")) {
                throw new IllegalArgumentException();
            }
            URI uri = new URI(serverUrl);
            String host = uri.getHost();
            // Both the bracketed and bare IPv6 loopback forms are compared, so either form
            // returned by getHost is recognized.
            boolean local = host != null && (host.equals("localhost") || host.equals("127.0.0.1")
                    || host.equals("[::1]") || host.equals("::1"));
            if (host == null || host.isEmpty() || uri.getPort() == 0 || uri.getPort() > 65_535
                    || uri.getUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (!"https".equalsIgnoreCase(uri.getScheme())
                        && !(allowLocalHttp && local && "http".equalsIgnoreCase(uri.getScheme())))) {
                throw new IllegalArgumentException();
            }
            String result = uri.normalize().toASCIIString();
            while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("HTTPS_SERVER_URL_REQUIRED");
        }
    }

    /** Validates a report receipt and tells whether its status is terminal. */
    public static boolean reportIsTerminal(Map<String, Object> request, Map<String, Object> body) {
        // The receipt must echo the request's task_id and delivery_id, and state_version must be a
        // Number whose long value is at least 1; e.g. status RUNNING with version 3 returns false,
        // while DONE returns true.
        Object status = body.get("status"); Object version = body.get("state_version");
        if (!Objects.equals(request.get("task_id"), body.get("task_id"))
                || !Objects.equals(request.get("delivery_id"), body.get("delivery_id"))
                || !(status instanceof String) || !(version instanceof Number)
                || ((Number)version).longValue() < 1
                || !Arrays.asList("LOCAL_QUEUED","RUNNING","DONE","FAILED","UNKNOWN",
                    "CLOSED_UNKNOWN").contains(status)) {
            throw new IllegalArgumentException("INVALID_REPORT_RECEIPT");
        }
        return Arrays.asList("DONE", "FAILED", "CLOSED_UNKNOWN").contains(status);
    }

    /** True when the server reports the preview as gone or expired. */
    public static boolean previewObsolete(int status, Map<String, Object> body) {
        // A 409 means obsolete only with code PREVIEW_EXPIRED; any other 409 does not.
        return status == 404 || status == 410
                || (status == 409 && "PREVIEW_EXPIRED".equals(body.get("code")));
    }

    /** Every heartbeat confirmation must carry the server clock. */
    public static void requireHeartbeatReceipt(Map<String, Object> body) {
        Object serverTime = body.get("server_time");
        // The number's text must be a positive integer without leading zeros: Long 1700 passes,
        // Double 1.0 fails as "1.0", and 0 fails.
        if (!(serverTime instanceof Number) || !serverTime.toString().matches("[1-9][0-9]*")) {
            throw new IllegalArgumentException("INVALID_HEARTBEAT_RECEIPT");
        }
    }

    public Response post(String path, String json) throws IOException {
        // Checked again after the connection is opened, because cancel may run in between.
        if (cancelled) throw new IOException("CLIENT_STOPPED");
        boolean waitEndpoint = "/api/agent/poll?wait_seconds=20".equals(path); // Only the long-poll endpoint may carry a query.
        // && binds tighter than ||, so this rejects any path outside /api/agent/ and any query
        // except the exact long-poll string.
        if (!path.startsWith("/api/agent/") || path.indexOf('?') >= 0 && !waitEndpoint) throw new IllegalArgumentException("INVALID_AGENT_ENDPOINT");
        HttpURLConnection connection =
            connections.open(new URL(base + path));
        if (!(connection instanceof HttpsURLConnection)) { throw new IOException("HTTPS_REQUIRED"); }
        // Set before the second cancelled check, so a concurrent cancel either sees this
        // connection or is seen by that check.
        active = connection;
        try {
            if (cancelled) throw new IOException("CLIENT_STOPPED");
            // Redirects are handled here rather than followed, so the token header is not replayed
            // to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(requestTimeout);
            // The long-poll asks the server to wait 20 seconds, so its read timeout allows 30.
            connection.setReadTimeout(waitEndpoint ? 30_000 : requestTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Agent-Token", token);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Streams exactly the UTF-8 byte count computed above.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // For 4xx and 5xx the error stream is read instead; it may be null, which leaves the
            // body empty.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (status >= 300 && status < 400) throw new IOException("REDIRECT_REFUSED");
            Map<String, Object> parsed = Collections.emptyMap();
            if (input != null) {
                try (InputStream source = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096]; int count;
                    while ((count = source.read(buffer)) != -1) {
                        // Checked before each write; e.g. 2,998,000 buffered plus a 4096-byte read
                        // throws without storing the chunk.
                        if (bytes.size() + count > MAX_RESPONSE_BYTES) throw new IOException("RESPONSE_TOO_LARGE");
                        bytes.write(buffer, 0, count);
                    }
                    byte[] value = bytes.toByteArray();
                    if (value.length != 0) parsed = AgentJson.object(new String(value, StandardCharsets.UTF_8));
                }
            }
            return new Response(status, parsed, waitEndpoint
                    && "v1".equals(connection.getHeaderField("X-Agent-Poll-Wait")));
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised in the try, including one from parsing, is
            // reported as a bad server response.
            throw new IOException("INVALID_SERVER_RESPONSE");
        } finally {
            // Runs on every exit so active never points at a finished connection.
            active = null; connection.disconnect();
        }
    }

    /** Breaks a blocking long-poll immediately. */
    public void cancel() {
        // The flag is set first and active is read once into a local, so a concurrent clear in
        // post cannot cause a null dereference.
        cancelled = true; HttpURLConnection value = active;
        if (value != null) value.disconnect();
    }

    /** Short delay when local work is pending, longer when idle. */
    public static long idleDelayMillis(boolean hasLocalWork) {
        // 1 second while local work waits, 15 seconds otherwise.
        return hasLocalWork ? 1_000L : 15_000L;
    }
}
