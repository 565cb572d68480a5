/*
 * Runs one background thread that long-polls or plainly polls the agent server for tasks and
 * previews and hands each item to an AgentDeliveryEngine, which renders labels and feeds the local
 * job queue. The same loop sends the RemoteInbox's pending report and preview events and posts a
 * heartbeat at most once a minute. start creates the thread once. stop clears running, cancels the
 * shared client's request and wakes any pause, so the loop ends within the two-second join. Status
 * text reaches the listener only when it changes, and a 20-second wait is asked for only when no
 * local job is active and PollWaitPolicy allows it.
 */
package com.ixlebex.probe;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 公网客户端：在自己的线程里轮询服务器领取任务和预览，渲染后交给本地队列，回传状态并定时心跳。
 */
public final class AgentPoller {
    /**
     * Called on the poller thread from state(), with the status line to show.
     */
    public interface Listener { void onState(String state); }

    /**
     * Minimum gap between heartbeats. lastHeartbeat starts at 0, so the first pass always sends
     * one.
     */
    private static final long HEARTBEAT_MS = 60_000L;

    private final Context context;
    private final AgentConfig.Snapshot config;
    private final JobStore store;
    private final JobExecutor executor;
    private final PrinterSession session;
    private final Listener listener;
    private final AgentClient client;
    /**
     * Records whether long polls are working; poll reports each waiting request's outcome to it
     * and asks it before requesting a wait.
     */
    private final PollWaitPolicy waitPolicy = new PollWaitPolicy();
    /**
     * Monitor that pause waits on and that stop notifies, so a stop cuts an idle pause short.
     */
    private final Object sleeper = new Object();
    /**
     * Written by stop on another thread and read by the loop, hence volatile.
     */
    private volatile boolean running;
    /**
     * Read and written only by the loop thread through state().
     */
    private String lastState;
    private volatile Thread thread;

    public AgentPoller(Context context, AgentConfig.Snapshot config, JobStore store,
                       JobExecutor executor, PrinterSession session, Listener listener) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.store = store;
        this.executor = executor;
        this.session = session;
        this.listener = listener;
        // Shared by the loop and stop: stop's cancel aborts whatever request the loop is blocked
        // in.
        client = new AgentClient(config.baseUrl, config.token());
    }

    /**
     * Synchronized with the null check so repeated calls start one thread. thread is never
     * cleared, so a stopped poller cannot be started again.
     */
    public synchronized void start() {
        if (thread != null) return;
        running = true;
        thread = new Thread(this::loop, "remote-agent-poller");
        thread.start();
    }

    public boolean isAlive() {
        Thread current = thread;
        return current != null && current.isAlive();
    }

    /** Breaks a long poll at once and reports whether the thread has ended. */
    public boolean stop() {
        // Cleared first, so an exception raised by the cancel below makes the loop break instead
        // of reporting the server as unreachable.
        running = false;
        client.cancel();
        synchronized (sleeper) { sleeper.notifyAll(); }
        Thread current = thread;
        // Never started: reports ended. Called on the poller thread itself, for example from the
        // listener: it cannot join itself, so it reports not ended.
        if (current == null || current == Thread.currentThread()) return current == null;
        try {
            // Waits at most two seconds; a thread still running after that makes stop return
            // false.
            current.join(2_000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return !current.isAlive();
    }

    /** One heartbeat; throws unless the reply is 2xx and carries the server clock. */
    public static void testHeartbeat(AgentConfig.Snapshot config, PrinterSession session,
                                     JobStore store) throws IOException {
        // A fresh client, so this test neither uses nor cancels a running poller's connection.
        heartbeat(new AgentClient(config.baseUrl, config.token()), config, session, store);
    }

    /**
     * Heartbeat and poll bodies both start from this map, with printer_id and agent_id first in
     * the written JSON.
     */
    private static Map<String, Object> identity(AgentConfig.Snapshot config) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("printer_id", config.printerId);
        body.put("agent_id", config.agentId);
        return body;
    }

    private static void heartbeat(AgentClient client, AgentConfig.Snapshot config,
                                  PrinterSession session, JobStore store) throws IOException {
        Map<String, Object> body = identity(config);
        body.put("printer_state", session.state().name());
        body.put("session_id", session.stats().sessionId);
        body.put("active_jobs", store.activeJobCount());
        AgentClient.Response response = client.post("/api/agent/heartbeat", AgentJson.stringify(body));
        // A non-2xx reply throws. A 2xx reply is still checked for the server clock, so a 2xx page
        // from something else is not taken as a heartbeat.
        if (!response.ok()) throw new IOException("HEARTBEAT_HTTP_" + response.status);
        AgentClient.requireHeartbeatReceipt(response.body);
    }

    private void loop() {
        long lastHeartbeat = 0;
        // The inbox is opened with the base URL and printer id joined by '|', and
        // try-with-resources closes it when the loop ends.
        try (RemoteInbox inbox = new RemoteInbox(context, config.baseUrl + "|" + config.printerId)) {
            // The renderer turns a task's fields into the label's pixel raster plus its PNG
            // preview. The signal supplies the agent id and the current session id, and kicks the
            // executor whenever the engine changes the queue.
            AgentDeliveryEngine engine = new AgentDeliveryEngine(store, inbox, config.printerId,
                    (bianhao, zhuyuanhao, zhenduan, time, copies) -> {
                        byte[] pixels = LabelRenderer.render(bianhao, zhuyuanhao, zhenduan, time, copies).pixels;
                        return new AgentDeliveryEngine.Rendered(pixels, PreviewPng.encode(pixels));
                    }, System::currentTimeMillis, new AgentDeliveryEngine.Signal() {
                        @Override public String agentId() { return config.agentId; }
                        @Override public int sessionId() { return session.stats().sessionId; }
                        @Override public void queueChanged() { executor.kick(); }
                    });
            while (running) {
                // Read before reconcile: a job that ends during this pass is still reported
                // before the next long poll or idle pause.
                boolean waited = false, busy = localWork();
                try {
                    // A local record that cannot be replayed now is retried next pass; it must not
                    // keep the agent off the network.
                    try { engine.reconcile(); } catch (RuntimeException later) { }
                    sendEvents(inbox);
                    long now = System.currentTimeMillis();
                    // A failing heartbeat throws into the catch below, so that pass skips polling.
                    if (now - lastHeartbeat >= HEARTBEAT_MS) {
                        heartbeat(client, config, session, store);
                        lastHeartbeat = now;
                        state("公网在线 · 等待云端任务");
                    }
                    // A wait is asked for only when local work was idle both at the start of the
                    // pass and now, and the wait policy allows it at this time.
                    waited = poll(engine, !busy && !localWork() && waitPolicy.mayWait(now));
                    state("公网在线 · 等待云端任务");
                } catch (Exception failure) {
                    // A failure caused by stop, such as the cancelled request, ends the loop
                    // quietly.
                    if (!running) break;
                    state("公网服务暂不可达 · 稍后自动重试");
                }
                // A long poll already took time; otherwise the pass sleeps, with the delay chosen
                // by whether local work is active.
                if (!waited) pause(AgentClient.idleDelayMillis(busy || localWork()));
            }
        }
    }

    /**
     * While local jobs are moving the passes stay short, so their state changes are reported
     * without waiting for a long poll to end.
     */
    private boolean localWork() {
        try {
            return store.activeJobCount() > 0;
        } catch (RuntimeException unreadable) {
            // An unreadable store counts as no local work, so the loop keeps polling.
            return false;
        }
    }

    private void sendEvents(RemoteInbox inbox) throws IOException {
        // At most 50 events per pass; the rest wait for later passes.
        for (RemoteInbox.Event event : inbox.pendingEvents(50)) {
            if (!running) return;
            if ("report".equals(event.kind)) {
                AgentClient.Response response = client.post("/api/agent/report", event.body);
                // A non-2xx reply leaves the event pending, so it is sent again next pass.
                if (!response.ok()) continue;
                Map<String, Object> report = AgentJson.object(event.body);
                try {
                    // A receipt that marks the report terminal ends tracking of that task and
                    // delivery. An invalid receipt throws and skips the acknowledge, so the report
                    // is resent.
                    if (AgentClient.reportIsTerminal(report, response.body)) {
                        inbox.stopTracking((String) report.get("task_id"), (String) report.get("delivery_id"));
                    }
                } catch (IllegalArgumentException invalidReceipt) {
                    continue;
                }
                inbox.acknowledge(event.eventId);
            } else if ("preview".equals(event.kind)) {
                AgentClient.Response response = client.post("/api/agent/preview", event.body);
                // A preview is acknowledged on success or when the server says it is obsolete; any
                // other failure keeps it for a resend.
                if (response.ok() || AgentClient.previewObsolete(response.status, response.body)) {
                    inbox.acknowledge(event.eventId);
                }
            }
        }
    }

    /** Returns whether the server held the request open, so no idle pause is needed. */
    @SuppressWarnings("unchecked")
    private boolean poll(AgentDeliveryEngine engine, boolean mayWait) throws IOException {
        long now = System.currentTimeMillis();
        AgentClient.Response response;
        try {
            response = client.post(mayWait ? "/api/agent/poll?wait_seconds=20" : "/api/agent/poll",
                    AgentJson.stringify(identity(config)));
        } catch (IOException failure) {
            // Only a waiting request that failed while the poller was running counts against long
            // polling; a cancel from stop does not.
            if (mayWait && running) waitPolicy.waitFailed(now);
            throw failure;
        }
        if (!response.ok()) throw new IOException("POLL_HTTP_" + response.status);
        if (mayWait) {
            // A 2xx reply without wait support also counts as a failed wait, so the policy can
            // fall back to short polls.
            if (response.waitSupported) waitPolicy.succeeded();
            else waitPolicy.waitFailed(now);
        }
        Object tasks = response.body.get("tasks"), previews = response.body.get("previews");
        // A malformed item is skipped; the rest of the reply is still taken.
        if (tasks instanceof List) for (Object item : (List<Object>) tasks) {
            // Each item goes to the engine on its own, so one bad task or preview does not drop
            // the others.
            try { engine.acceptTask((Map<String, Object>) item); } catch (RuntimeException skipped) { }
        }
        if (previews instanceof List) for (Object item : (List<Object>) previews) {
            try { engine.acceptPreview((Map<String, Object>) item); } catch (RuntimeException skipped) { }
        }
        return mayWait && response.waitSupported;
    }

    private void pause(long millis) {
        synchronized (sleeper) {
            // stop sets running before it notifies under this lock, so a pause that gets the lock
            // after the notify sees false and returns instead of sleeping through the stop.
            if (!running) return;
            try {
                sleeper.wait(millis);
            } catch (InterruptedException interrupted) {
                // An interrupt is taken as a request to end the loop.
                running = false;
            }
        }
    }

    private void state(String value) {
        if (value.equals(lastState)) return;
        lastState = value;
        listener.onState(value);
    }
}
