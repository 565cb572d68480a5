/*
 * Tests the rules the cloud agent rests on. AgentDeliveryEngine puts a task into JobStore once and
 * keeps its report in RemoteInbox until acknowledged. PollWaitPolicy falls back after repeated
 * failed waits. AgentClient checks the server address and the connection type. Inbox contents
 * outlive a close, so an inbox reopened under the same name sees what the first one wrote.
 */
package com.ixlebex.probe;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the cloud agent (job 12) rests on: delivery, inbox, poll wait and server address. */
@RunWith(RobolectricTestRunner.class)
public class AgentRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The engine as AgentPoller builds it, over the real renderer. */
    static AgentDeliveryEngine engine(JobStore store, RemoteInbox inbox) {
        // The render callback draws the label and also encodes the same pixels as a PNG preview.
        // The Signal reports a fixed agent and session and ignores queue changes.
        return new AgentDeliveryEngine(store, inbox, "M2_H-01", (bianhao, zhuyuanhao, zhenduan, time, copies) -> {
            byte[] pixels = LabelRenderer.render(bianhao, zhuyuanhao, zhenduan, time, copies).pixels;
            return new AgentDeliveryEngine.Rendered(pixels, PreviewPng.encode(pixels));
        }, System::currentTimeMillis, new AgentDeliveryEngine.Signal() {
            @Override public String agentId() { return "agent_1"; }
            @Override public int sessionId() { return 1; }
            @Override public void queueChanged() { }
        });
    }

    @Test
    public void deliveryIsQueuedOnceAndItsReportKeptUntilAcknowledged() {
        try (JobStore store = new JobStore(app); RemoteInbox inbox = new RemoteInbox(app, "rules")) {
            AgentDeliveryEngine engine = engine(store, inbox);
            engine.acceptTask(AgentJson.object(AgentJsonTest.TASK));
            // The second identical delivery is a duplicate: there is still one job and one pending
            // report.
            engine.acceptTask(AgentJson.object(AgentJsonTest.TASK));
            assertEquals(1, store.activeJobCount());
            assertEquals(1, inbox.pendingEvents(50).size());
            try {
                // The same task and delivery ids with a different diagnosis are refused instead of
                // being queued as a new job.
                engine.acceptTask(AgentJson.object(AgentJsonTest.TASK.replace("\"HA\"", "\"TN\"")));
                fail("changed payload accepted");
            } catch (IllegalStateException conflict) {
                assertEquals("DELIVERY_CONTENT_CONFLICT", conflict.getMessage());
            }
            assertEquals(1, store.activeJobCount());
        }
        try (RemoteInbox reopened = new RemoteInbox(app, "rules")) {
            RemoteInbox.Event report = reopened.pendingEvents(50).get(0);
            assertEquals("LOCAL_QUEUED", AgentJson.object(report.body).get("status"));
            // Acknowledging by eventId is what removes the report, so the next reopen finds none.
            reopened.acknowledge(report.eventId);
        }
        try (RemoteInbox reopened = new RemoteInbox(app, "rules")) {
            assertTrue(reopened.pendingEvents(50).isEmpty());
        }
    }

    @Test
    public void pollWaitFallsBackAfterTwoFailedWaits() {
        // Trace: succeeded() resets the failure at 0. The failure at 1000 is the first after it,
        // so waiting continues. The failure at 2000 is the second in a row, so waiting stops. The
        // checks at 301999 and 302000 show the fallback lasts 300000 ms from the failure at 2000,
        // and the failure at 302000 counts as a fresh first failure.
        PollWaitPolicy policy = new PollWaitPolicy();
        policy.waitFailed(0);
        policy.succeeded();
        policy.waitFailed(1_000);
        assertTrue("one failure after a success keeps waiting", policy.mayWait(1_000));
        policy.waitFailed(2_000);
        assertFalse(policy.mayWait(2_000));
        // Failures inside the window neither count nor extend it.
        policy.waitFailed(100_000);
        policy.waitFailed(200_000);
        assertFalse(policy.mayWait(301_999));
        assertTrue(policy.mayWait(302_000));
        policy.waitFailed(302_000);
        assertTrue(policy.mayWait(302_001));
    }

    @Test
    public void serverAddressMustBeHttps() throws Exception {
        // Dot segments are resolved and the trailing slash is dropped. The second argument lets
        // plain http through only for loopback.
        assertEquals("https://localhost:8443/api", AgentClient.normalizeBaseUrl("https://localhost:8443/x/../api/", false));
        assertEquals("http://127.0.0.1:8080", AgentClient.normalizeBaseUrl("http://127.0.0.1:8080/", true));
        // Refused in turn: plain http, port 0, a leading space, user info, a query, another scheme
        // and an empty host.
        for (String refused : new String[]{"http://localhost:8443", "https://localhost:0", " https://localhost",
                "https://user@localhost", "https://localhost/?q=1", "ftp://localhost", "https:///path"}) {
            try {
                AgentClient.normalizeBaseUrl(refused, false);
                fail(refused);
            } catch (IllegalArgumentException expected) {
                assertEquals("HTTPS_SERVER_URL_REQUIRED", expected.getMessage());
            }
        }
        try {
            AgentClient.normalizeBaseUrl("http://example.org", true);
            fail("plain http beyond loopback");
        } catch (IllegalArgumentException expected) { }
        // A connection that is not TLS is refused before anything is sent.
        AgentClient plain = new AgentClient("https://localhost:8443", "tablet-key",
                url -> (HttpURLConnection) new URL("http://localhost:1/").openConnection());
        try {
            plain.post("/api/agent/heartbeat", "{}");
            fail("plain connection used");
        } catch (IOException expected) {
            assertEquals("HTTPS_REQUIRED", expected.getMessage());
        }
    }
}
