/*
 * Tests the service's local HTTP gateway, and MiniHttpServer beneath it, over real loopback
 * sockets. startGateway prepares the tablet and starts ProbeService with the gateway intent on a
 * free port. call sends one HTTP request and keeps the parsed JSON answer in body, which jobId and
 * the assertions then read. raw writes bytes straight to a socket, so request parsing, routing and
 * limits are tested without an HTTP client. raster builds the 272 × 295 one-bit images the jobs
 * print.
 */
package com.ixlebex.probe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixlebex.stubs.host.TabletHost;
import com.ixlebex.stubs.printer.M2hPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private TabletHost host;
    private MiniHttpServer server;
    private int port;
    /**
     * Holds the JSON object from the latest call; each call replaces it.
     */
    private Map<String, Object> body;

    @After
    public void tearDown() {
        // Not every test creates both, so each is stopped only if it was set.
        if (host != null) host.shutdown();
        if (server != null) server.stop();
    }

    /** Job 15: the gateway intent, then the queue served over loopback and printed. */
    @Test
    public void gatewayIntentServesAndPrintsTheQueueOverLoopback() throws Exception {
        ProbeService service = startGateway(false);
        Context app = host.app();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(ProbeService.NOTIFY_ID);
        // The notification names the port the gateway listens on.
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT))
                .contains("本机诊断端口：" + port));
        assertTrue(host.await(() -> service.session().state() == PrinterSession.State.CONNECTED,
                10_000));

        // A 40-dot black square at (20, 10). The answer 202 means the job was accepted; the test
        // then waits for it to print.
        byte[] raster = raster(20, 10, 40);
        assertEquals(202, call("POST", "/api/jobs?key=k1&density=3&copies=1", raster));
        String printed = jobId();
        JobStore store = service.store();
        assertTrue(host.await(() -> "SUCCEEDED".equals(store.getJob(printed).status), 30_000));
        M2hPrinter.Page page = host.printer().pages().get(0);
        // Rows are 34 bytes (272 dots / 8), so row y of the page must equal raster bytes y × 34 up
        // to y × 34 + 34, for all 295 rows.
        for (int y = 0; y < 295; y++) {
            assertArrayEquals(Arrays.copyOfRange(raster, y * 34, y * 34 + 34), page.row(y));
        }

        // The link drops at the end of the next page: that job is UNKNOWN and blocks the queue.
        host.printer().dropOn(Protocol.CMD_END_PAGE);
        assertEquals(202, call("POST", "/api/jobs?key=k2&density=3&copies=1", raster(0, 0, 8)));
        String unknown = jobId();
        assertTrue(host.await(() -> "UNKNOWN".equals(store.getJob(unknown).status), 30_000));
        // This job waits behind the UNKNOWN one, so it can still be cancelled below.
        assertEquals(202, call("POST", "/api/jobs?key=k3&density=3&copies=1", raster(0, 0, 9)));
        String queued = jobId();

        assertEquals(200, call("GET", "/api/status", null));
        // The status names the UNKNOWN job as blocking, and its active count matches the store.
        assertEquals(unknown, ((Map<?, ?>) body.get("blocking_job")).get("job_id"));
        assertEquals(store.activeJobCount(), body.get("active_jobs"));
        assertEquals(200, call("GET", "/api/jobs", null));
        assertEquals(3, ((List<?>) body.get("jobs")).size());
        assertEquals(200, call("GET", "/api/jobs/" + printed, null));
        assertEquals("SUCCEEDED", ((Map<?, ?>) body.get("job")).get("status"));
        // The job detail carries the same event lines as the store.
        assertEquals(store.events(printed), body.get("events"));

        // Cancel and resolve send the job's current stateVersion; the next test shows a stale one
        // being refused.
        int version = store.getJob(queued).stateVersion;
        assertEquals(200, call("POST", "/api/jobs/" + queued + "/cancel?version=" + version, null));
        assertEquals("CANCELLED", store.getJob(queued).status);
        version = store.getJob(unknown).stateVersion;
        assertEquals(200, call("POST", "/api/jobs/" + unknown
                + "/resolve?action=printed&action_id=a1&version=" + version, null));
        assertEquals("SUCCEEDED", store.getJob(unknown).status);
        // Resolving through the gateway records the result source as manual.
        assertEquals("manual", store.getJob(unknown).resultSource);

        // 10029 bytes is one short of the 10030 a full raster needs (34 × 295), so the upload is
        // refused.
        assertEquals(400, call("POST", "/api/jobs?key=k4&density=3&copies=1", new byte[10029]));
        // A density that the protocol refuses is refused before any job is created.
        assertEquals(400, call("POST", "/api/jobs?key=k5&density=9&copies=1", raster(0, 0, 7)));
        assertEquals(400, call("POST", "/api/jobs?key=k6&density=0&copies=1", raster(0, 0, 7)));
        assertEquals("打印浓度无效：0", body.get("error"));
        // There are still three jobs, so none of the refused uploads created one.
        assertEquals(200, call("GET", "/api/jobs", null));
        assertEquals(3, ((List<?>) body.get("jobs")).size());
        assertEquals(200, call("GET", "/api/selfcheck", null));
        assertEquals(Boolean.TRUE, body.get("ok"));
        assertEquals(0, body.get("fail"));
    }

    /** The submit and action rules, on a paused printer so every job stays queued. */
    @Test
    public void submitAndActionsMapTheStoreRulesToStatuses() throws Exception {
        startGateway(true);
        assertEquals(202, call("POST", "/api/jobs?key=k&density=3&copies=1", raster(0, 0, 5)));
        String id = jobId();
        // The same key and raster is the same job; the same key with another raster a conflict.
        assertEquals(200, call("POST", "/api/jobs?key=k&density=3&copies=1", raster(0, 0, 5)));
        assertEquals(id, jobId());
        // The repeat answers 200 instead of 202, returns the first job and sets duplicate.
        assertEquals(Boolean.TRUE, body.get("duplicate"));
        assertEquals(409, call("POST", "/api/jobs?key=k&density=3&copies=1", raster(0, 0, 6)));
        assertEquals(Boolean.TRUE, body.get("conflict"));

        // Version 99 is not the job's version, so the cancel is refused with 409. An unknown job
        // id gives 404, and an unknown action gives 400.
        assertEquals(409, call("POST", "/api/jobs/" + id + "/cancel?version=99", null));
        assertEquals("VERSION_CONFLICT", body.get("code"));
        assertEquals(404, call("POST", "/api/jobs/none/cancel", null));
        assertEquals(404, call("GET", "/api/jobs/none", null));
        assertEquals(400, call("POST", "/api/jobs/" + id + "/resolve?action=bogus&action_id=a&version=1",
                null));
        assertEquals(1, host.service().store().listJobs(10).size());
    }

    /** The gateway started through the binding before any start command: recovery runs once. */
    @Test
    public void startCommandAfterTheGatewayDoesNotRecoverAgain() throws Exception {
        host = TabletHost.install();
        Context app = host.app();
        BootReceiver.configure(app, TabletHost.PRINTER_ADDRESS, 8080);
        BootReceiver.setAgentEnabled(app, true);
        BootReceiver.setConnectionPaused(app, true);
        // CopyOnWriteArrayList lets the service add log lines while the test reads them.
        List<String> lines = new CopyOnWriteArrayList<>();
        ProbeService service = host.service();
        service.setListener(new ProbeService.Listener() {
            @Override public void onServiceState(String line) { }
            @Override public void onServiceLog(String line) { lines.add(line); }
        });
        // A positive return means the gateway came up before any start command.
        assertTrue(service.startGateway(0) > 0);
        ProbeService.start(app);
        host.pump();
        assertTrue(service.isStarted());
        // The startup recovery line must appear exactly once, even though both the gateway start
        // and the start command bring the service up.
        assertEquals(lines.toString(), 1, lines.stream().filter(l -> l.contains("启动恢复")).count());
    }

    @Test
    public void httpServerParsesRequestsAndRoutesByExactThenLongestPrefix() throws Exception {
        server = new MiniHttpServer();
        // The echo handler returns the method, three query parameters, a header and the body text,
        // joined by |.
        server.route("POST", "/echo", r -> MiniHttpServer.Response.text(200,
                r.method + "|" + r.param("a") + "|" + r.param("flag") + "|" + r.param("none")
                        + "|" + r.header("X-Tag") + "|" + r.text()));
        server.route("GET", "/api/", r -> MiniHttpServer.Response.text(200, "short"));
        server.route("GET", "/api/x/", r -> MiniHttpServer.Response.text(200,
                "long " + MiniHttpServer.pathTail(r.path, "/api/x/")));
        server.route("GET", "/api/x/exact", r -> MiniHttpServer.Response.text(200, "exact"));
        // Port 0 lets the server pick a free port, which start returns.
        port = server.start(0);

        // The lowercase method comes back as POST, and the lowercase header is found as X-Tag. %20
        // and + both decode to spaces, a parameter with no value reads as empty, and a missing one
        // reads as null.
        assertTrue(raw("post /echo?a=b%20c+d&flag HTTP/1.1\r\nx-tag: t1\r\nContent-Length: 3\r\n\r\nxyz")
                .endsWith("\r\n\r\nPOST|b c d||null|t1|xyz"));
        // The longest prefix wins: /api/x/7 goes to /api/x/ with tail 7. The exact route beats
        // that prefix, and /api/y falls back to /api/.
        assertTrue(raw("GET /api/x/7 HTTP/1.1\r\n\r\n").endsWith("long 7"));
        assertTrue(raw("GET /api/x/exact HTTP/1.1\r\n\r\n").endsWith("exact"));
        assertTrue(raw("GET /api/y HTTP/1.1\r\n\r\n").endsWith("short"));
        // An unknown path, and a known path under another method: 404.
        assertTrue(raw("GET /nowhere HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
        assertTrue(raw("GET /echo HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void httpServerAnswersBadRequestsAndStopsAtItsLimits() throws Exception {
        AtomicInteger reached = new AtomicInteger();
        server = new MiniHttpServer();
        // An IllegalArgumentException becomes 400 with its message as JSON and the quote escaped;
        // the IllegalStateException becomes 500.
        server.route("POST", "/bad", r -> { throw new IllegalArgumentException("坏\"值"); });
        server.route("POST", "/boom", r -> { throw new IllegalStateException("x"); });
        server.route("POST", "/count", r -> {
            reached.incrementAndGet();
            return MiniHttpServer.Response.text(200, "ok");
        });
        port = server.start(0);

        assertTrue(raw("POST /bad HTTP/1.1\r\n\r\n")
                .matches("(?s)HTTP/1.1 400 .*\\{\"error\":\"坏\\\\\"值\"}"));
        assertTrue(raw("POST /boom HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 500 "));
        // A request line that cannot be parsed and a Content-Length that is not a number both give
        // 400.
        assertTrue(raw("GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400 "));
        assertTrue(raw("POST /count HTTP/1.1\r\nContent-Length: ten\r\n\r\n")
                .startsWith("HTTP/1.1 400 "));
        // A body over 64 KiB and a line over 8 KiB are refused before any handler runs.
        char[] filler = new char[MiniHttpServer.MAX_BODY_BYTES + 1];
        Arrays.fill(filler, 'a');
        // The server may answer with an error or drop the connection, in which case raw returns an
        // empty string. Either way the answer is not 200.
        assertFalse(raw("POST /count HTTP/1.1\r\nContent-Length: " + filler.length + "\r\n\r\n"
                + new String(filler)).startsWith("HTTP/1.1 200"));
        // The query alone is 8 KiB here, so the request line is longer than that.
        assertFalse(raw("POST /count?" + new String(filler, 0, 8 * 1024) + " HTTP/1.1\r\n\r\n")
                .startsWith("HTTP/1.1 200"));
        // The counting handler never ran for any of these requests.
        assertEquals(0, reached.get());
    }

    /** The tablet as Settings leaves it (printer bound, agent on), then the gateway intent. */
    private ProbeService startGateway(boolean paused) throws IOException {
        host = TabletHost.install();
        Context app = host.app();
        BootReceiver.configure(app, TabletHost.PRINTER_ADDRESS, 8080);
        BootReceiver.setAgentEnabled(app, true);
        BootReceiver.setConnectionPaused(app, paused);
        // Binding port 0 and closing the socket finds a port that is free now, which the gateway
        // is then asked to use.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The intent carries ACTION_GATEWAY_START and the chosen port; pump runs it so the service
        // reports that port.
        app.startService(new Intent(app, ProbeService.class)
                .setAction(ProbeService.ACTION_GATEWAY_START)
                .putExtra(ProbeService.EXTRA_PORT, port));
        host.pump();
        assertEquals(port, host.service().gatewayPort());
        return host.service();
    }

    private int call(String method, String path, byte[] payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (payload != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
        }
        int status = connection.getResponseCode();
        // For a status of 400 or more, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead. Both are parsed as a JSON object.
        try (InputStream in = status >= 400 ? connection.getErrorStream()
                : connection.getInputStream()) {
            body = AgentJson.object(new String(readAll(in), StandardCharsets.UTF_8));
        }
        return status;
    }

    private String jobId() {
        return (String) ((Map<?, ?>) body.get("job")).get("job_id");
    }

    /** Sends raw bytes and returns everything the server wrote back ("" when it wrote nothing). */
    private String raw(String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The timeout stops a read from waiting forever if the server neither answers nor
            // closes.
            socket.setSoTimeout(5_000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            return new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
        } catch (java.net.SocketException reset) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream. read returns 0 only for an empty buffer, so the loop ends on
        // -1.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A 272×295 mono1-msb-black1 raster with one black square (size dots) at x, y. */
    private static byte[] raster(int x0, int y0, int size) {
        // 10030 is 34 bytes per row × 295 rows; a set bit is a black dot.
        byte[] raster = new byte[10030];
        for (int y = y0; y < y0 + size; y++) {
            // Dot x lies in byte x >> 3 of its row, most significant bit first. For example, x =
            // 20 is byte 2, bit 0x80 >> 4 = 0x08.
            for (int x = x0; x < x0 + size; x++) raster[y * 34 + (x >> 3)] |= (byte) (0x80 >> (x & 7));
        }
        return raster;
    }
}
