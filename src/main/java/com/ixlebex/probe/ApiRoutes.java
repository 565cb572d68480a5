/*
 * Registers MiniHttpServer handlers that expose the job store, executor and printer session as
 * JSON: status, job list and detail, submission of a packed raster, cancel and resolve actions on
 * one job, and an offline self-check. Submission reads the print profile through a volatile field
 * set by setProfile and fails until one is set. Each reply is built as a LinkedHashMap and written
 * with AgentJson, so keys appear in the order they are put.
 */
package com.ixlebex.probe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 本地诊断网关的 JSON 路由：状态、队列、取消、未知处置与离线自检。 */
public final class ApiRoutes {
    private final JobStore store;
    private final JobExecutor executor;
    private final PrinterSession session;
    private final String profileId;
    private final MiniHttpServer.Logger logger;
    /**
     * Set from outside the request threads; submit reads it once so one request sees a single
     * profile.
     */
    private volatile Profile profile;

    public ApiRoutes(JobStore store, JobExecutor executor, PrinterSession session,
                     String profileId, MiniHttpServer.Logger logger) {
        this.store = store;
        this.executor = executor;
        this.session = session;
        this.profileId = profileId;
        this.logger = logger;
    }

    public void setProfile(Profile profile) { this.profile = profile; }

    public void register(MiniHttpServer http) {
        http.route("GET", "/api/status", request -> ok(status()));
        http.route("POST", "/api/jobs", this::submit);
        http.route("GET", "/api/jobs", request -> {
            Map<String, Object> body = new LinkedHashMap<>();
            List<Object> jobs = new ArrayList<>();
            // The list route returns at most 100 jobs.
            for (JobStore.Job job : store.listJobs(100)) jobs.add(job(job));
            body.put("jobs", jobs);
            return ok(body);
        });
        // "/api/jobs/" is a prefix route: the tail is the job id, or id/cancel and id/resolve.
        http.route("GET", "/api/jobs/", request -> {
            // Whatever follows the prefix is used as the job id; an unknown id gives 404.
            String id = MiniHttpServer.pathTail(request.path, "/api/jobs/");
            JobStore.Job job = store.getJob(id);
            if (job == null) return notFound();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("job", job(job));
            body.put("events", store.events(id));
            return ok(body);
        });
        // POST on the prefix carries id/cancel or id/resolve and goes to action.
        http.route("POST", "/api/jobs/", this::action);
        http.route("GET", "/api/selfcheck", request -> {
            // The self-check runs inside the request, so the reply waits until it finishes.
            SelfCheck check = new SelfCheck(session.context());
            SelfCheck.Result result = check.run();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ok", result.ok());
            body.put("pass", result.pass);
            body.put("fail", result.fail);
            // Failures are sent as one string, not as a JSON array.
            body.put("failures", result.failures.toString());
            body.put("log", check.logText());
            log("自检：" + result.summary());
            return ok(body);
        });
    }

    /**
     * Printer state, executor activity, queue size, the job blocking the queue and the readiness
     * barrier, read one after another rather than as a single snapshot.
     */
    private Map<String, Object> status() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("printer_state", session.state().name());
        body.put("session_id", session.stats().sessionId);
        body.put("active_job_id", executor.activeJobId());
        body.put("blocked_reason", executor.blockedReason());
        body.put("active_jobs", store.activeJobCount());
        JobStore.Job blocking = store.blockingJob();
        body.put("blocking_job", blocking == null ? null : job(blocking));
        // The barrier is always read for the M2_H printer.
        JobStore.ReadinessBarrier barrier = store.getReadinessBarrier("M2_H");
        Map<String, Object> ready = new LinkedHashMap<>();
        ready.put("required", barrier.required);
        ready.put("version", barrier.version);
        ready.put("reason", barrier.reason);
        ready.put("blocked_session_id", barrier.blockedSessionId);
        body.put("readiness_barrier", ready);
        return body;
    }

    /**
     * The body is the profile's mono1-msb-black1 raster: row_bytes per row, a set bit is black,
     * the most significant bit is the leftmost pixel. It is unpacked to the one byte per pixel
     * raster (0 black, 255 white) that the executor encodes.
     */
    private MiniHttpServer.Response submit(MiniHttpServer.Request request) {
        // Taken once into a local, so a setProfile during the request cannot mix two profiles.
        Profile p = profile;
        if (p == null) throw new IllegalStateException("打印配置未加载");
        String key = request.param("key");
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("缺少 key");
        // A missing or non-numeric density makes parseInt throw NumberFormatException, an
        // IllegalArgumentException, before the range check.
        int density = Integer.parseInt(request.param("density"));
        try { Protocol.density(density); } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("打印浓度无效：" + density);
        }
        int copies = Integer.parseInt(request.param("copies"));
        // Exactly totalBytes are required; a short or long body is refused before any unpacking.
        if (request.body.length != p.totalBytes) {
            throw new IllegalArgumentException("点阵长度应为 " + p.totalBytes + " 字节，实际 "
                    + request.body.length);
        }
        // Pixel x of row y is bit 7 - x%8 of byte y*rowBytes + x/8. Example: x = 10 reads byte
        // y*rowBytes + 1 with mask 0x80 >> 2 = 0x20.
        byte[] pixels = new byte[p.rasterWidth * p.rasterHeight];
        for (int y = 0; y < p.rasterHeight; y++) {
            for (int x = 0; x < p.rasterWidth; x++) {
                int packed = request.body[y * p.rowBytes + (x >> 3)] & (0x80 >> (x & 7));
                pixels[y * p.rasterWidth + x] = packed != 0 ? 0 : (byte) 0xFF;
            }
        }
        // Idempotent create: the key decides duplicate or conflict, and maxQueue decides capacity.
        JobStore.CreateResult result = store.createJob(key, pixels, p.rasterWidth,
                p.rasterHeight, density, copies, profileId, p.maxQueue);
        // Refusals other than conflict or full capacity become exceptions; those two are answered
        // below with a 409 body.
        if (!result.accepted && !result.conflict && !result.capacityFull) {
            throw new IllegalStateException(result.error);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("accepted", result.accepted);
        body.put("duplicate", result.duplicate);
        body.put("conflict", result.conflict);
        body.put("capacity_full", result.capacityFull);
        body.put("error", result.error);
        body.put("job", result.job == null ? null : job(result.job));
        // Refused: 409. Duplicate: 200 without waking the executor, since the job is already
        // queued. New job: logged, executor kicked, 202.
        if (!result.accepted) return json(409, body);
        if (result.duplicate) return ok(body);
        log("网关接单 " + result.job.jobId);
        executor.kick();
        return json(202, body);
    }

    private MiniHttpServer.Response action(MiniHttpServer.Request request) {
        String tail = MiniHttpServer.pathTail(request.path, "/api/jobs/");
        // The id is everything before the last slash. Example: "abc/cancel" gives id "abc" and
        // action cancel. No slash, or an empty id, gives 404.
        int slash = tail.lastIndexOf('/');
        if (slash <= 0) return notFound();
        String id = tail.substring(0, slash);
        JobStore.ActionResult result;
        if ("cancel".equals(tail.substring(slash + 1))) {
            String version = request.param("version");
            // The version is optional for cancel; a non-numeric one throws from Integer.valueOf.
            result = store.cancelQueued(id, version == null ? null : Integer.valueOf(version));
        } else if ("resolve".equals(tail.substring(slash + 1))) {
            // resolve needs all of action, action_id and version; a missing version throws from
            // parseInt.
            result = store.resolveUnknownResult(id, request.param("action"),
                    request.param("action_id"), Integer.parseInt(request.param("version")));
        } else {
            return notFound();
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", result.ok);
        body.put("code", result.code);
        body.put("message", result.message);
        body.put("status", result.status);
        body.put("state_version", result.stateVersion);
        body.put("duplicate", result.duplicate);
        if (result.ok) log("网关处置 " + id + " → " + result.status);
        // Store codes map to HTTP: NOT_FOUND 404, INVALID_ACTION 400, any other refusal 409.
        return json(result.ok ? 200 : "NOT_FOUND".equals(result.code) ? 404
                : "INVALID_ACTION".equals(result.code) ? 400 : 409, body);
    }

    /**
     * The job view shared by list, detail, status and submit replies; pixels are never included.
     */
    private static Map<String, Object> job(JobStore.Job job) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("seq", job.seq);
        map.put("job_id", job.jobId);
        map.put("idempotency_key", job.idemKey);
        map.put("profile_id", job.profileId);
        map.put("density", job.density);
        map.put("copies", job.copies);
        map.put("status", job.status);
        map.put("stage", job.stage);
        map.put("attempt_no", job.attemptNo);
        map.put("risk_started", job.riskStarted);
        map.put("state_version", job.stateVersion);
        map.put("result_source", job.resultSource);
        map.put("error_code", job.errorCode);
        map.put("created_at", job.createdAt);
        map.put("finished_at", job.finishedAt);
        return map;
    }

    private static MiniHttpServer.Response ok(Object body) { return json(200, body); }

    private static MiniHttpServer.Response notFound() {
        return MiniHttpServer.Response.json(404, "{\"error\":\"not found\"}");
    }

    private static MiniHttpServer.Response json(int status, Object body) {
        return MiniHttpServer.Response.json(status, AgentJson.stringify(body));
    }

    /**
     * Logging is optional; a null logger drops the line.
     */
    private void log(String line) { if (logger != null) logger.log("[网关] " + line); }
}
