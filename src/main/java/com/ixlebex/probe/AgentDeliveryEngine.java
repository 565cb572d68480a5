/*
 * Validates relay task and preview payloads for one printer and turns them into frozen inbox
 * records, rendered rasters and local print jobs, then queues status reports back through the
 * inbox. acceptTask canonicalizes the payload and freezes it in RemoteInbox under (task, delivery)
 * with a SHA-256 of its JSON. It then renders once, creates a JobStore job keyed
 * "relay:task:delivery", optionally applies a resolution and enqueues a report. A replay whose
 * hash differs from the frozen one is refused. reconcile re-runs frozen records that never reached
 * the queue and re-reports the rest; previews share the freeze-and-render path under an
 * "@preview:" task id but never create jobs.
 */
package com.ixlebex.probe;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public final class AgentDeliveryEngine {
    /**
     * The render result is accepted only as a raster of exactly 80240 bytes, each 0 or 255, plus a
     * non-empty PNG; anything else is recorded as an error by rendered.
     */
    public interface Renderer { Rendered render(String bianhao, String zhuyuanhao, String zhenduan, String time, int copies); }
    /**
     * agentId is validated and sent in every report, sessionId is passed when resolving a job, and
     * queueChanged fires after a job is created or a resolution is applied.
     */
    public interface Signal { String agentId(); int sessionId(); void queueChanged(); }
    /**
     * Read only when time mode is "print" and a record is first frozen.
     */
    public interface Clock { long nowMillis(); }
    public static final class Rendered { public final byte[] pixels, png; public Rendered(byte[] pixels, byte[] png) { this.pixels = pixels; this.png = png; } }

    private final JobStore store;
    private final RemoteInbox inbox;
    private final String printerId;
    private final Renderer renderer;
    private final Clock clock;
    private final Signal signal;

    public AgentDeliveryEngine(JobStore store, RemoteInbox inbox, String printerId,
            Renderer renderer, Clock clock, Signal signal) {
        this.store = store;
        this.inbox = inbox;
        // The id is validated once here; owner checks and every outgoing report use it, so a
        // malformed id fails construction.
        this.printerId = identifier(printerId);
        this.renderer = renderer;
        this.clock = clock;
        this.signal = signal;
    }

    /**
     * Accepts only a String of 1 to 128 ASCII letters, digits, underscores or hyphens; null,
     * numbers and "T 01" all throw INVALID_RELAY_IDENTIFIER, while "T-01" passes.
     */
    public static String identifier(Object raw) {
        if (raw instanceof String && ((String) raw).matches("[A-Za-z0-9_-]{1,128}")) return (String) raw;
        throw new IllegalArgumentException("INVALID_RELAY_IDENTIFIER");
    }

    /**
     * A label field must be a String that is not blank after trimming and has at most 64 UTF-16
     * units. It is returned unchanged, so leading and trailing spaces are kept.
     */
    private static String text(Object raw) {
        if (!(raw instanceof String) || ((String) raw).trim().isEmpty() || ((String) raw).length() > 64) throw new IllegalArgumentException("INVALID_LABEL_FIELD");
        // The walk goes by code point, so a valid surrogate pair counts as one character of its
        // real type, while a lone surrogate reports type SURROGATE and is refused.
        for (int i = 0; i < ((String) raw).length();) {
            int c = ((String) raw).codePointAt(i);
            int type = Character.getType(c);
            if (type == Character.FORMAT || type == Character.PARAGRAPH_SEPARATOR || type == Character.SURROGATE
                    || type == Character.CONTROL || type == Character.LINE_SEPARATOR) {
                throw new IllegalArgumentException("INVALID_LABEL_FIELD");
            }
            i += Character.charCount(c);
        }
        return (String) raw;
    }

    /**
     * The digits-only check on toString refuses negatives, 2.0 and exponent forms before parsing;
     * intValueExact refuses values beyond int. A value outside the range reuses the
     * ArithmeticException path, so every failure reads INVALID_INTEGER. For example, copies 3
     * against 1..2 fails.
     */
    private static int integer(Object raw, int min, int max) {
        if (!(raw instanceof Number) || !raw.toString().matches("[0-9]+")) throw new IllegalArgumentException("INVALID_INTEGER");
        try {
            BigDecimal value = new BigDecimal(raw.toString());
            int integer = value.intValueExact();
            if (integer < min || integer > max) throw new ArithmeticException();
            return integer;
        } catch (ArithmeticException error) { throw new IllegalArgumentException("INVALID_INTEGER"); }
    }

    /**
     * Builds the request that is hashed and frozen: the engine's own printer id, the three label
     * fields, the time mode, the fixed time (null in print mode), copies of 1 or 2 and a density
     * that must be 3. Payload keys not listed here are dropped, and entries go in a fixed
     * insertion order.
     */
    private Map<String, Object> canonical(Map<String, Object> payload) {
        requireOwner(payload);
        if (!(payload.get("label") instanceof Map)) throw new IllegalArgumentException("INVALID_LABEL");
        @SuppressWarnings("unchecked") Map<String, Object> label = (Map<String, Object>) payload.get("label");
        String mode = payload.get("time_mode") instanceof String ? (String) payload.get("time_mode") : null;
        if (!"print".equals(mode) && !"fixed".equals(mode)) throw new IllegalArgumentException("INVALID_TIME_MODE");
        String fixed = null;
        // The fixed time is parsed only to validate it; the original string is what gets stored.
        if ("fixed".equals(mode)) { fixed = text(payload.get("time_fixed")); parseTime(fixed); }
        return map("printer_id", printerId, "label", map(
                "bianhao", text(label.get("bianhao")),
                "zhuyuanhao", text(label.get("zhuyuanhao")),
                "zhenduan", text(label.get("zhenduan"))), "time_mode", mode, "time_fixed", fixed,
                "copies", integer(payload.get("copies"), 1, 2),
                "density", integer(payload.get("density"), 3, 3));
    }

    /**
     * Pairs alternate key then value, and keys must be Strings. Null values are kept, and an odd
     * argument count throws when the last key's value is read.
     */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> value = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) value.put((String) keyValues[i], keyValues[i + 1]);
        return value;
    }

    /**
     * A fresh formatter is built per call because SimpleDateFormat keeps mutable state.
     * Non-lenient mode rejects day 30 of February instead of rolling it over, and all times are
     * Asia/Shanghai wall-clock time.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ROOT);
        sdf.setLenient(false);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf;
    }

    /**
     * The regex fixes the shape yyyy-MM-ddTHH:mm and the year must be 2000 to 2100. A month of 13
     * passes the regex but fails the strict parse, which also yields INVALID_FIXED_TIME.
     */
    public static Date parseTime(String value) {
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}")) throw new IllegalArgumentException("INVALID_FIXED_TIME");
        int year = Integer.parseInt(value.substring(0, 4));
        if (year < 2000 || year > 2100) throw new IllegalArgumentException("INVALID_FIXED_TIME");
        ParsePosition pos = new ParsePosition(0);
        Date parsed = format("yyyy-MM-dd'T'HH:mm").parse(value, pos);
        // The strict parse returns null on an out-of-range field, and the index check requires the
        // whole string to be consumed.
        if (parsed == null || pos.getIndex() != value.length()) throw new IllegalArgumentException("INVALID_FIXED_TIME");
        return parsed;
    }

    /**
     * Reformats a stored time into the display pattern handed to the renderer; invalid input
     * throws just as in parseTime.
     */
    public static String displayTime(String value) { return format("yyyy年MM月dd日 HH:mm").format(parseTime(value)); }

    /**
     * Fixed mode returns the stored string. Print mode formats the clock to the minute in Shanghai
     * time and re-validates it, so a clock outside 2000 to 2100 becomes PRINT_CLOCK_OUT_OF_RANGE
     * instead of being frozen. Callers use it only before the first freeze, so replays keep the
     * original time.
     */
    private String frozenTime(Map<String, Object> canonical) {
        if ("fixed".equals(canonical.get("time_mode"))) return (String) canonical.get("time_fixed");
        String value = format("yyyy-MM-dd'T'HH:mm").format(new Date(clock.nowMillis()));
        try {
            parseTime(value);
            return value;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("PRINT_CLOCK_OUT_OF_RANGE");
        }
    }

    /**
     * Produces 64 lowercase hex characters; masking with 255 stops negative bytes from
     * sign-extending into "ffffff.." output.
     */
    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 255));
            return result.toString();
        } catch (Exception error) { throw new IllegalStateException("SHA256_UNAVAILABLE"); }
    }

    /**
     * The payload's printer_id must be a String equal to this engine's id.
     */
    private void requireOwner(Map<String, Object> payload) {
        if (!(payload.get("printer_id") instanceof String) || !printerId.equals(payload.get("printer_id"))) {
            throw new IllegalArgumentException("PRINTER_OWNER_MISMATCH");
        }
    }

    /**
     * A message is kept only if it looks like a code, meaning an uppercase letter followed by up
     * to 63 uppercase letters, digits or underscores. Null messages and text such as "For input
     * string" fall back to the supplied code, so only code-shaped strings reach reports.
     */
    private static String safeCode(RuntimeException error, String fallback) {
        String code = error.getMessage();
        return code != null && code.matches("[A-Z][A-Z0-9_]{0,63}") ? code : fallback;
    }

    /**
     * Used for payloads that failed validation: the raw fields are copied as sent, but printer_id
     * is forced to the engine's, and this is what gets frozen and hashed.
     */
    private String rejectedIntent(Map<String, Object> payload) {
        return AgentJson.stringify(map("printer_id", printerId, "label", payload.get("label"),
                "time_mode", payload.get("time_mode"), "time_fixed", payload.get("time_fixed"),
                "copies", payload.get("copies"), "density", payload.get("density")));
    }

    /**
     * Freezes the raw intent with no render time when no record exists, and returns an
     * already-failed record unchanged. If a job already exists under the relay key (never checked
     * for previews), the record is mapped to it. The failure is then reported as
     * VALIDATION_AFTER_LOCAL_ACCEPT/UNKNOWN, because that job may still print; otherwise the given
     * code is reported as FAILED.
     */
    private RemoteInbox.Record rejectBeforeQueue(String taskId, String deliveryId,
            Map<String, Object> payload, String code, boolean preview) {
        RemoteInbox.Record record = inbox.find(taskId, deliveryId);
        JobStore.Job legacy = preview ? null : store.getJobByIdempotencyKey("relay:" + taskId + ":" + deliveryId);
        if (record == null) {
            String intent = rejectedIntent(payload);
            record = inbox.freeze(taskId, deliveryId, hash(intent), intent, null);
        }
        if (record.errorCode != null) return record;
        if (legacy != null && record.localJobId == null) inbox.mapJob(taskId, deliveryId, legacy.jobId);
        // A local job may already exist, so the outcome can no longer be reported as a plain failure.
        boolean ambiguous = legacy != null || record.localJobId != null;
        inbox.recordError(taskId, deliveryId,
                ambiguous ? "VALIDATION_AFTER_LOCAL_ACCEPT" : code,
                ambiguous ? "UNKNOWN" : "FAILED");
        return inbox.find(taskId, deliveryId);
    }

    /**
     * Ensures a record ends with either a raster or an error; records holding either pass through
     * untouched. Successful output is stored through saveRender, whose returned record is handed
     * back.
     */
    private RemoteInbox.Record rendered(RemoteInbox.Record record, Map<String, Object> canonical) {
        if (record.pixels != null || record.errorCode != null) return record;
        // A task already known to the local queue but without a stored raster is not rendered again.
        if (!record.taskId.startsWith("@preview:") &&
                (record.localJobId != null || store.getJobByIdempotencyKey(
                        "relay:" + record.taskId + ":" + record.deliveryId) != null)) {
            // Fills in a missing mapping from the key lookup. A record with an applied resolution
            // is returned as it stands; otherwise it is marked RASTER_METADATA_MISSING/UNKNOWN.
            JobStore.Job job = store.getJobByIdempotencyKey(
                    "relay:" + record.taskId + ":" + record.deliveryId);
            if (record.localJobId == null && job != null) inbox.mapJob(record.taskId, record.deliveryId, job.jobId);
            if (job != null && inbox.latestAppliedAction(record.taskId, record.deliveryId) != null) {
                return inbox.find(record.taskId, record.deliveryId);
            }
            inbox.recordError(record.taskId, record.deliveryId, "RASTER_METADATA_MISSING", "UNKNOWN");
            return inbox.find(record.taskId, record.deliveryId);
        }
        Rendered rendered;
        try {
            @SuppressWarnings("unchecked") Map<String, Object> label = (Map<String, Object>)
                    canonical.get("label");
            // Renders with the frozen time, not the current one, so a retry draws the same label.
            rendered = renderer.render((String) label.get("bianhao"), (String) label.get("zhuyuanhao"),
                    (String) label.get("zhenduan"), displayTime(record.renderedTime),
                    ((Number) canonical.get("copies")).intValue());
            if (rendered == null || rendered.pixels == null || rendered.pixels.length != 80240 ||
                    rendered.png == null || rendered.png.length == 0) {
                throw new IllegalArgumentException("RENDER_RESULT_INVALID");
            }
            // Every byte must be exactly 0 or 0xFF; for example 0x80 throws
            // RENDER_RESULT_NOT_BINARY.
            for (byte pixel : rendered.pixels) {
                if (pixel != 0 && (pixel & 255) != 255) throw new IllegalArgumentException("RENDER_RESULT_NOT_BINARY");
            }
        } catch (RuntimeException error) {
            // Cast errors, displayTime failures and renderer exceptions all end here as FAILED,
            // with RENDER_FAILED when the message is not code-shaped.
            inbox.recordError(record.taskId, record.deliveryId, safeCode(error, "RENDER_FAILED"), "FAILED");
            return inbox.find(record.taskId, record.deliveryId);
        }
        return inbox.saveRender(record.taskId, record.deliveryId, rendered.pixels, rendered.png);
    }

    /**
     * Bad ids and an owner mismatch throw to the caller without any report, while canonicalization
     * failures are reported through rejectBeforeQueue. A replay with an unchanged hash continues
     * from the stored record; a changed hash throws DELIVERY_CONTENT_CONFLICT.
     */
    public synchronized void acceptTask(Map<String, Object> payload) {
        String taskId = identifier(payload.get("task_id"));
        String deliveryId = identifier(payload.get("delivery_id"));
        requireOwner(payload);
        Map<String, Object> canonical;
        try { canonical = canonical(payload); }
        catch (IllegalArgumentException error) {
            queueReport(rejectBeforeQueue(taskId, deliveryId, payload,
                    safeCode(error, "INVALID_TASK_PAYLOAD"), false));
            return;
        }
        String canonicalJson = AgentJson.stringify(canonical);
        String semanticHash = hash(canonicalJson);
        String jobKey = "relay:" + taskId + ":" + deliveryId;
        RemoteInbox.Record record = inbox.find(taskId, deliveryId);
        JobStore.Job existingJob = store.getJobByIdempotencyKey(jobKey);
        if (record == null) {
            String frozenTime = null;
            if (existingJob == null) {
                try { frozenTime = frozenTime(canonical); }
                catch (IllegalArgumentException error) {
                    queueReport(rejectBeforeQueue(taskId, deliveryId, payload,
                            safeCode(error, "INVALID_PRINT_TIME"), false));
                    return;
                }
            }
            record = inbox.freeze(taskId, deliveryId, semanticHash, canonicalJson, frozenTime);
            // A job already exists under the key but the record is new: it is frozen without a
            // render time, mapped, and marked LOCAL_MAPPING_MISSING/UNKNOWN, so nothing is
            // rendered or created again.
            if (existingJob != null) {
                inbox.mapJob(taskId, deliveryId, existingJob.jobId);
                inbox.recordError(taskId, deliveryId, "LOCAL_MAPPING_MISSING", "UNKNOWN");
                record = inbox.find(taskId, deliveryId);
            }
        } else if (!semanticHash.equals(record.requestHash)) {
            throw new IllegalStateException("DELIVERY_CONTENT_CONFLICT");
        }
        // The optional floor must be a Number that is an exact long; 5.0 is accepted as 5 and 5.5
        // is refused. A failure here throws after the record is already frozen.
        Object floorRaw = payload.get("local_state_version");
        if (floorRaw != null) {
            if (!(floorRaw instanceof Number)) throw new IllegalArgumentException("INVALID_REPORT_FLOOR");
            long floor;
            try { floor = new BigDecimal(floorRaw.toString()).longValueExact(); }
            catch (ArithmeticException error) { throw new IllegalArgumentException("INVALID_REPORT_FLOOR"); }
            inbox.reportFloor(taskId, deliveryId, floor);
        }
        if (record.errorCode == null) {
            record = rendered(record, canonical);
            // Only error-free, unmapped records reach createJob, so a replayed delivery that
            // already has a job never creates a second one.
            if (record.errorCode == null && record.localJobId == null) {
                JobStore.CreateResult result = store.createJob(jobKey, record.pixels,
                        Protocol.CAPTURED_PAGE_WIDTH, Protocol.CAPTURED_PAGE_HEIGHT,
                        ((Number) canonical.get("density")).intValue(), 1, "m2h-captured-v1");
                // When capacity is full nothing is recorded, which leaves the record without job
                // or error; reconcile re-submits records in that state. A key conflict is UNKNOWN
                // and any other refusal is FAILED.
                if (result.accepted) { inbox.mapJob(taskId, deliveryId, result.job.jobId); signal.queueChanged(); }
                else if (!result.capacityFull) {
                    inbox.recordError(taskId, deliveryId,
                            result.conflict ? "LOCAL_IDEMPOTENCY_CONFLICT" : "LOCAL_QUEUE_REJECTED",
                            result.conflict ? "UNKNOWN" : "FAILED");
                }
                record = inbox.find(taskId, deliveryId);
            }
        }
        // The resolution runs after queueing, and the record is re-read so the report reflects any
        // applied action.
        if (payload.get("resolution") instanceof Map) applyResolution(record, (Map<?, ?>) payload.get("resolution"));
        queueReport(inbox.find(taskId, deliveryId));
    }

    /**
     * Runs only for mapped records, and a job missing from the store ends it silently. beginAction
     * is keyed by actionId with the job's current version, so a repeated delivery of an applied
     * action stops early. Otherwise the store resolves with key "relay-action:"+actionId against
     * the expected version.
     */
    private void applyResolution(RemoteInbox.Record record, Map<?, ?> resolution) {
        if (record.localJobId == null) return;
        String action = identifier(resolution.get("action"));
        Object actionRaw = resolution.get("action_id");
        if (!(actionRaw instanceof String) || !((String) actionRaw).matches("[A-Za-z0-9._:-]{1,128}")) {
            throw new IllegalArgumentException("INVALID_ACTION_IDENTIFIER");
        }
        if (!Arrays.asList("printed", "retry", "abandon").contains(action)) {
            throw new IllegalArgumentException("INVALID_RESOLUTION");
        }
        String actionId = (String) actionRaw;
        JobStore.Job job = store.getJob(record.localJobId);
        if (job == null) return;
        RemoteInbox.Action pending = inbox.beginAction(record.taskId, record.deliveryId,
                actionId, action, job.stateVersion);
        if (pending.applied) return;
        JobStore.ActionResult result = store.resolveUnknownResult(job.jobId, action,
                "relay-action:" + actionId, pending.expectedVersion, signal.sessionId());
        // Job status is read before the resolve call, so a store refusal still counts when the job
        // was already SUCCEEDED for printed or CLOSED_UNKNOWN for abandon.
        boolean alreadyApplied = ("printed".equals(action) && "SUCCEEDED".equals(job.status))
                || ("abandon".equals(action) && "CLOSED_UNKNOWN".equals(job.status));
        // If neither holds, nothing is marked applied and a later delivery of the same action id
        // can try again.
        if (!result.ok && !alreadyApplied) return;
        inbox.actionApplied(actionId);
        signal.queueChanged();
    }

    /**
     * Re-submitted records carry only the frozen canonical fields plus ids, so no resolution or
     * report floor is applied on this path. Preview records are skipped.
     */
    public synchronized void reconcile() {
        repairLegacyCapacityEvents();
        for (RemoteInbox.Record record : inbox.tracked()) {
            if (record.taskId.startsWith("@preview:")) continue;
            if (record.localJobId == null && record.errorCode == null) {
                Map<String, Object> frozen = AgentJson.object(record.requestJson);
                frozen.put("task_id", record.taskId);
                frozen.put("delivery_id", record.deliveryId);
                acceptTask(frozen);
            } else queueReport(record);
        }
    }
    /**
     * Scans up to 50 pending events and picks report events that parse and claim LOCAL_QUEUED at
     * state version 0 with no job id, for this printer and agent. Unparseable bodies and malformed
     * ids are skipped.
     */
    private void repairLegacyCapacityEvents() {
        for (RemoteInbox.Event event : inbox.pendingEvents(50)) {
            if (!"report".equals(event.kind)) continue;
            Map<String, Object> report;
            try { report = AgentJson.object(event.body); }
            catch (IllegalArgumentException legacy) { continue; }
            Object state = report.get("local_state_version");
            if (!"LOCAL_QUEUED".equals(report.get("status")) ||
                    !(state instanceof Number) || ((Number) state).longValue() != 0 ||
                    report.get("local_job_id") != null ||
                    !printerId.equals(report.get("printer_id")) ||
                    !Objects.equals(signal.agentId(), report.get("agent_id"))) continue;
            String taskId, deliveryId;
            try {
                taskId = identifier(report.get("task_id"));
                deliveryId = identifier(report.get("delivery_id"));
            } catch (IllegalArgumentException malformed) { continue; }
            RemoteInbox.Record record = inbox.find(taskId, deliveryId);
            // An event is quarantined only when its record has a raster and no error. Then either
            // the job under the relay key holds a byte-identical raster (the mapping is filled if
            // missing), or no such job exists and the record is unmapped.
            if (record == null || record.pixels == null || record.errorCode != null) continue;
            JobStore.Job byKey = store.getJobByIdempotencyKey("relay:" + taskId + ":" + deliveryId);
            if (byKey != null) {
                if (!Arrays.equals(record.pixels, byKey.raster)) continue;
                if (record.localJobId == null) inbox.mapJob(taskId, deliveryId, byKey.jobId);
            } else if (record.localJobId != null) continue;
            inbox.quarantineCapacityEvent(event.eventId);
        }
    }
    /**
     * QUEUED and PREPARING become LOCAL_QUEUED, SUCCEEDED becomes DONE, FAILED and CANCELLED
     * become FAILED, and unknown statuses become UNKNOWN.
     */
    private String remoteStatus(JobStore.Job job) {
        if ("QUEUED".equals(job.status) || "PREPARING".equals(job.status)) return "LOCAL_QUEUED";
        if ("RUNNING".equals(job.status)) return "RUNNING";
        if ("SUCCEEDED".equals(job.status)) return "DONE";
        if ("FAILED".equals(job.status) || "CANCELLED".equals(job.status)) return "FAILED";
        if ("CLOSED_UNKNOWN".equals(job.status)) return "CLOSED_UNKNOWN";
        return "UNKNOWN";
    }

    private void queueReport(RemoteInbox.Record record) {
        JobStore.Job job = record.localJobId == null ? null : store.getJob(record.localJobId);
        // A record with neither job nor error has not reached the queue yet and produces no
        // report.
        if (record.localJobId == null && record.errorCode == null) return;
        // A mapping to a job the store no longer has is turned into LOCAL_JOB_MISSING/UNKNOWN
        // before reporting.
        if (record.localJobId != null && job == null && record.errorCode == null) {
            inbox.recordError(record.taskId, record.deliveryId, "LOCAL_JOB_MISSING", "UNKNOWN");
            record = inbox.find(record.taskId, record.deliveryId);
        }
        // A record error wins over the job status, and the record's error code likewise wins over
        // the job's.
        String status = record.errorCode != null ? record.errorStatus
                : job == null ? "LOCAL_QUEUED" : remoteStatus(job);
        String actionId = inbox.latestAppliedAction(record.taskId, record.deliveryId);
        // With no job the source is "agent" and "manual" is reported as "operator". A success
        // reached through an applied "printed" action is also attributed to the operator.
        String resultSource = job == null ? "agent"
                : "manual".equals(job.resultSource) ? "operator" : job.resultSource;
        if (job != null && "SUCCEEDED".equals(job.status) && "printed".equals(inbox.appliedActionKind(actionId))) {
            resultSource = "operator";
        }
        Map<String, Object> local = map("printer_id", printerId, "agent_id", identifier(signal.agentId()),
                "task_id", record.taskId, "delivery_id", record.deliveryId, "status", status,
                "rendered_time", record.renderedTime, "result_source", resultSource,
                "error_code", record.errorCode != null ? record.errorCode : job == null ? null : job.errorCode,
                "local_job_id", record.localJobId,
                "resolution_action_id", actionId,
                "preview_png_base64", record.png != null ? base64(record.png) : null);
        // The job's state version goes with the report, or 0 when there is no job.
        inbox.enqueueTaskReport(local, job == null ? 0 : job.stateVersion);
    }

    public void acceptPreview(Map<String, Object> payload) {
        synchronized (this) {
            String previewId = identifier(payload.get("preview_id"));
            requireOwner(payload);
            String taskId = "@preview:" + previewId;
            Map<String, Object> canonical;
            try { canonical = canonical(payload); }
            catch (IllegalArgumentException error) {
                queuePreviewReport(rejectBeforeQueue(taskId, "preview", payload,
                        safeCode(error, "INVALID_PREVIEW_PAYLOAD"), true), previewId);
                return;
            }
            String json = AgentJson.stringify(canonical);
            RemoteInbox.Record record = inbox.find(taskId, "preview");
            if (record == null) {
                String time;
                try { time = frozenTime(canonical); }
                catch (IllegalArgumentException error) {
                    queuePreviewReport(rejectBeforeQueue(taskId, "preview", payload,
                            safeCode(error, "INVALID_PRINT_TIME"), true), previewId);
                    return;
                }
                record = inbox.freeze(taskId, "preview", hash(json), json, time);
            } else if (!hash(json).equals(record.requestHash)) {
                throw new IllegalStateException("PREVIEW_CONTENT_CONFLICT");
            }
            record = rendered(record, canonical);
            queuePreviewReport(record, previewId);
        }
    }
    /**
     * Status is READY when there is no error, otherwise FAILED. The event id is
     * "preview:"+previewId, and tracking of the record ends once the event is queued.
     */
    private void queuePreviewReport(RemoteInbox.Record record, String previewId) {
        String status = record.errorCode == null ? "READY" : "FAILED";
        Map<String, Object> event = map("printer_id", printerId, "agent_id", identifier(signal.agentId()),
                "preview_id", previewId, "status", status,
                "preview_png_base64", record.png == null ? null : base64(record.png),
                "rendered_time", record.renderedTime, "error_code", record.errorCode);
        inbox.enqueueEvent("preview:" + previewId, "preview", AgentJson.stringify(event));
        inbox.stopTracking(record.taskId, record.deliveryId);
    }

    /**
     * Standard base64 with "=" padding: each 3 input bytes become 4 characters, so the length is
     * ((n+2)/3)*4 and empty input gives "". For example, bytes 0x4D 0x61 give indices 19, 22 and
     * 4, producing "TWE=".
     */
    public static String base64(byte[] data) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder result = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int a = data[i] & 255, b = i + 1 < data.length ? data[i + 1] & 255 : 0, c = i + 2 < data.length ? data[i + 2] & 255 : 0;
            result.append(alphabet.charAt(a >> 2)).append(alphabet.charAt(((a & 3) << 4) | (b >> 4)));
            result.append(i + 1 < data.length ? alphabet.charAt(((b & 15) << 2) | (c >> 6)) : '=');
            result.append(i + 2 < data.length ? alphabet.charAt(c & 63) : '=');
        }
        return result.toString();
    }

}
