/*
 * Runs two independent background loops. A one-second loop moves accepted local labels into the
 * job store and nudges the executor. A thirty-second loop pushes pending local records to the
 * configured server and then releases unused leased numbers. The loops share the volatile status
 * string that state() returns and the volatile client that stop() cancels. Static helpers build
 * the same config snapshot and identity body for on-demand number leasing, number release and
 * patient lookup, without going through the loops.
 */
package com.ixlebex.probe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class LocalLabelSync {
    private final Context context;
    private final LocalLabelStore labels;
    private final JobStore jobs;
    private final JobExecutor executor;
    /**
     * Two single-thread schedulers are used so that a slow network pass cannot delay queue moves;
     * stop() nulls both and start() recreates them.
     */
    private ScheduledExecutorService queueLoop;
    private ScheduledExecutorService networkLoop;
    private ScheduledFuture<?> queueTask;
    private ScheduledFuture<?> networkTask;
    /**
     * Holds the client of an in-flight synchronize pass so that stop() can cancel its request from
     * another thread; the finally block of that pass clears it.
     */
    private volatile AgentClient client;
    /**
     * Status text for display, overwritten by both loops; the last writer wins.
     */
    private volatile String state = "云端未连接 · 本地打印可用";

    public LocalLabelSync(Context context, LocalLabelStore labels,
                          JobStore jobs, JobExecutor executor) {
        this.context = context.getApplicationContext();
        this.labels = labels;
        this.jobs = jobs;
        this.executor = executor;
    }

    /**
     * Repeated calls are harmless, because each executor and task is created only when it is
     * absent, shut down or finished, so loops never stack.
     */
    public synchronized void start() {
        if (queueLoop == null || queueLoop.isShutdown()) {
            queueLoop = Executors.newSingleThreadScheduledExecutor();
        }
        if (networkLoop == null || networkLoop.isShutdown()) {
            networkLoop = Executors.newSingleThreadScheduledExecutor();
        }
        if (queueTask == null || queueTask.isDone()) {
            // An accepted local print must never depend on the network loop.
            queueTask = queueLoop.scheduleWithFixedDelay(() -> {
                try {
                    labels.enqueueAccepted(jobs);
                    executor.kick();
                } catch (RuntimeException exception) {
                    state = "本机记录暂不可读，请在设置中检查存储";
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
        // The first pass runs at once, and each later pass starts 30 seconds after the previous
        // one ends.
        if (networkTask == null || networkTask.isDone()) {
            networkTask = networkLoop.scheduleWithFixedDelay(
                    this::synchronize, 0, 30, TimeUnit.SECONDS);
        }
    }

    /**
     * shutdownNow interrupts running tasks, which synchronize checks between records; cancelling
     * the client is what aborts a request already blocked on the network.
     */
    public synchronized void stop() {
        if (queueLoop != null) queueLoop.shutdownNow();
        if (networkLoop != null) networkLoop.shutdownNow();
        queueLoop = null;
        networkLoop = null;
        queueTask = null;
        networkTask = null;
        AgentClient current = client;
        if (current != null) current.cancel();
    }

    public String state() {
        return state;
    }

    /**
     * Returns "" when not configured, otherwise the server URL and printer id joined by "|", the
     * same form synchronize builds from its snapshot.
     */
    public static String scope(Context context) {
        if (!AgentConfig.configured(context)) return "";
        return AgentConfig.serverUrl(context) + "|" + AgentConfig.printerId(context);
    }

    /**
     * LinkedHashMap keeps printer_id and agent_id first in the serialized JSON, and callers append
     * their own fields after them.
     */
    private static Map<String, Object> identity(AgentConfig.Snapshot snapshot) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("printer_id", snapshot.printerId);
        body.put("agent_id", snapshot.agentId);
        return body;
    }

    private void synchronize() {
        if (Thread.currentThread().isInterrupted()) return;
        try {
            if (!AgentConfig.configured(context)) {
                state = "云端未配置 · 本地打印可用";
                return;
            }
            AgentConfig.Snapshot snapshot = AgentConfig.load(context);
            String scope = snapshot.baseUrl + "|" + snapshot.printerId;
            // Records with no scope are bound to the current server and printer before pending()
            // filters by that scope.
            labels.bindUnassignedScope(scope);
            AgentClient cloud = new AgentClient(snapshot.baseUrl, snapshot.token());
            client = cloud;

            List<Map<String, Object>> pending = labels.pending(jobs, scope);
            int attempted = 0;
            for (Map<String, Object> record : pending) {
                if (Thread.currentThread().isInterrupted()) return;
                // At most four records are posted per pass. With 10 pending, the post-increment
                // lets records 0–3 through, the fifth breaks, and 6 records wait for the next
                // pass.
                if (attempted++ >= 4) break;
                Map<String, Object> body = identity(snapshot);
                body.put("record", record);
                AgentClient.Response response = cloud.post(
                        "/api/agent/local-record", AgentJson.stringify(body));
                // A record counts as synced only if the server says acknowledged with a revision
                // at least the local one: local 3 and server 2 is not current. A non-Integer
                // revision throws ClassCastException, which the outer catch turns into the offline
                // status.
                boolean current = response.ok()
                        && "acknowledged".equals(response.body.get("status"))
                        && response.body.get("revision") instanceof Number
                        && ((Number) response.body.get("revision")).intValue() >= (Integer) record.get("revision");
                if (current) {
                    labels.acknowledge((String) record.get("intent_id"),
                            (Integer) record.get("revision"));
                } else if (response.status == 409 || "needs_review".equals(response.body.get("status"))) {
                    labels.markSyncReview((String) record.get("intent_id"),
                            (Integer) record.get("revision"));
                } else {
                    // Any other reply ends the pass early, reporting the size of the list fetched
                    // at its start and skipping the number returns below.
                    state = "云端待同步 " + pending.size() + " 条 · 本地打印可用";
                    return;
                }
            }
            // The list is queried again so the count reflects the acknowledgements and review
            // marks made above.
            int remaining = labels.pending(jobs, scope).size();
            int reviewCount = labels.reviewCount(scope);
            // A nonzero review count takes precedence over the pending count in the status.
            state = reviewCount > 0
                    ? reviewCount + " 条回传需核对 · 其他记录继续同步 · 本地打印可用"
                    : remaining > 0
                    ? "云端待同步 " + remaining + " 条 · 本地打印可用"
                    : "本机记录已回传，最新汇总见患者台账";
            labels.queueUnusedLegacyNumbers(scope);
            flushNumberReturns(snapshot, cloud, labels, scope);
        } catch (Exception exception) {
            state = "云端暂未连接 · 本地打印可用，记录稍后自动同步";
        } finally {
            client = null;
        }
    }

    /**
     * The network counts only if it has both INTERNET and VALIDATED capabilities; any exception
     * counts as offline.
     */
    private static boolean connected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities =
                    manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception ignored) {
            return false;
        }
    }

    // Stops at the first release the server does not accept; the rest stay queued.
    private static void flushNumberReturns(
            AgentConfig.Snapshot snapshot, AgentClient cloud,
            LocalLabelStore store, String scope) throws Exception {
        // Each accepted release is acknowledged by its request_id so it is not sent again; record
        // fields are merged after identity, so a same-named record key overrides it.
        for (Map<String, Object> record : store.numberReturns(scope)) {
            Map<String, Object> body = identity(snapshot);
            body.putAll(record);
            if (!cloud.post("/api/agent/number-lease-release",
                    AgentJson.stringify(body)).ok()) return;
            store.acknowledgeNumberReturn((String) record.get("request_id"));
        }
    }

    /**
     * Best effort: it is skipped when unconfigured or offline, and all failures are swallowed.
     */
    public static void returnNumbers(Context context, LocalLabelStore store) {
        if (!AgentConfig.configured(context) || !connected(context)) return;
        try {
            AgentConfig.Snapshot snapshot = AgentConfig.load(context);
            String scope = snapshot.baseUrl + "|" + snapshot.printerId;
            flushNumberReturns(snapshot, new AgentClient(
                    snapshot.baseUrl, snapshot.token(), 2_000), store, scope);
        } catch (Exception ignored) {
        }
    }

    // Leases one number from the server when none is available locally.
    public static void numberForPreview(Context context, LocalLabelStore store) {
        if (!AgentConfig.configured(context) || !connected(context)) return;
        try {
            AgentConfig.Snapshot snapshot = AgentConfig.load(context);
            String scope = snapshot.baseUrl + "|" + snapshot.printerId;
            AgentClient cloud = new AgentClient(snapshot.baseUrl,
                    snapshot.token(), 2_000);
            // Unused legacy numbers are queued and released before availability is checked, so
            // returns reach the server before any new lease.
            store.queueUnusedLegacyNumbers(scope);
            flushNumberReturns(snapshot, cloud, store, scope);
            // A lease is requested only when the local count for this scope is zero, and then for
            // exactly one number.
            if (store.availableNumbers(scope) > 0) return;
            Map<String, Object> body = identity(snapshot);
            body.put("request_id", store.leaseRequest(scope));
            body.put("count", 1);
            AgentClient.Response response = cloud.post(
                    "/api/agent/number-lease", AgentJson.stringify(body));
            if (response.ok()) store.importNumberReply(response.body, scope);
        } catch (Exception ignored) {
        }
    }

    public static Map<String, Object> lookup(Context context, String inpatientNumber) throws Exception {
        // Uses a no-op registrar, so the request cannot be cancelled from outside.
        return lookup(context, inpatientNumber, client -> {});
    }

    /** Hands the client to the caller before the request so it can be cancelled. */
    public static Map<String, Object> lookup(
            Context context, String inpatientNumber,
            Consumer<AgentClient> registerClient) throws Exception {
        AgentConfig.Snapshot snapshot = AgentConfig.load(context);
        AgentClient cloud = new AgentClient(snapshot.baseUrl, snapshot.token());
        Map<String, Object> body = identity(snapshot);
        body.put("inpatient_number", inpatientNumber);
        registerClient.accept(cloud);
        AgentClient.Response response = cloud.post(
                "/api/agent/patient-lookup", AgentJson.stringify(body));
        // Unlike the number helpers, this path checks neither configuration nor connectivity;
        // load, network and non-OK failures all propagate to the caller.
        if (!response.ok()) throw new IllegalStateException("LOOKUP_UNAVAILABLE");
        return response.body;
    }
}
