/*
 * Checks how AgentJson parses and writes a task payload shaped like the server's, and how that
 * payload is frozen into RemoteInbox through the delivery engine. It also checks what AgentClient
 * does with a 200 answer whose body is not a JSON object. The client gets its connection from a
 * factory that returns Answer, an HttpsURLConnection that serves a fixed body and never opens a
 * socket. TASK and the engine are shared with AgentRulesTest.
 */
package com.ixlebex.probe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 17: AgentJson, as the agent API, RemoteInbox and AgentClient use it. */
@RunWith(RobolectricTestRunner.class)
public class AgentJsonTest {
    /**
     * Key order, the escaped quote in zhuyuanhao and the explicit null time_fixed all matter,
     * because the test expects stringify to give back exactly this text.
     */
    static final String TASK = "{\"task_id\":\"t1\",\"delivery_id\":\"d1\",\"printer_id\":\"M2_H-01\","
            + "\"label\":{\"bianhao\":\"000123\",\"zhuyuanhao\":\"ZY\\\"1\",\"zhenduan\":\"HA\"},"
            + "\"time_mode\":\"print\",\"time_fixed\":null,\"copies\":2,\"density\":3}";

    @Test
    public void taskPayloadParsesFreezesAndStringifiesToTheSameText() {
        Map<String, Object> payload = AgentJson.object(TASK);
        // A number that fits an int parses to Integer. 20000000000 is above Integer.MAX_VALUE
        // (2147483647), so it comes back as a Long.
        assertEquals(Integer.valueOf(2), payload.get("copies"));
        // containsKey tells a kept JSON null apart from a key that is missing.
        assertTrue(payload.containsKey("time_fixed"));
        assertNull(payload.get("time_fixed"));
        assertEquals("ZY\"1", ((Map<?, ?>) payload.get("label")).get("zhuyuanhao"));
        assertEquals(TASK, AgentJson.stringify(payload));
        assertEquals(Long.valueOf(20_000_000_000L), AgentJson.object("{\"n\":20000000000}").get("n"));

        try (JobStore store = new JobStore(RuntimeEnvironment.getApplication());
             RemoteInbox inbox = new RemoteInbox(RuntimeEnvironment.getApplication(), "json")) {
            AgentRulesTest.engine(store, inbox).acceptTask(payload);
            RemoteInbox.Record frozen = inbox.find("t1", "d1");
            // The frozen request is the payload without its ids, and reads back to the same text.
            assertEquals(TASK.replace("\"task_id\":\"t1\",\"delivery_id\":\"d1\",", ""), frozen.requestJson);
            assertEquals(frozen.requestJson, AgentJson.stringify(AgentJson.object(frozen.requestJson)));
        }
    }

    @Test
    public void malformedServerBodyIsInvalidServerResponse() throws Exception {
        assertEquals(1, answer("{\"server_time\":1}").body.get("server_time"));
        // Each body must be refused: HTML, a truncated array, a top-level array instead of an
        // object, and an object with a duplicate key.
        for (String garbage : new String[]{"<html>502 Bad Gateway</html>", "{\"tasks\":[", "[1]", "{\"a\":1,\"a\":2}"}) {
            try {
                answer(garbage);
                fail(garbage);
            } catch (IOException expected) {
                assertEquals("INVALID_SERVER_RESPONSE", expected.getMessage());
            }
        }
    }

    /** Posts a heartbeat to a tiny HTTPS handler that answers 200 with this body. */
    private static AgentClient.Response answer(String body) throws IOException {
        return new AgentClient("https://localhost:8443", "tablet-key", url -> new Answer(url, body))
                .post("/api/agent/heartbeat", "{}");
    }

    /**
     * As an HttpsURLConnection it passes the client's TLS check, which refuses a plain connection
     * in AgentRulesTest. The certificate and cipher methods only return null.
     */
    static final class Answer extends HttpsURLConnection {
        private final String body;
        Answer(URL url, String body) { super(url); this.body = body; }
        @Override public void connect() { connected = true; }
        /**
         * The posted request body is written into a buffer and dropped.
         */
        @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
        @Override public int getResponseCode() { return 200; }
        @Override public InputStream getInputStream() {
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }
}
