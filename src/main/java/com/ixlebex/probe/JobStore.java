/*
 * Keeps a persistent print queue in SQLite with four tables: jobs holds each raster and its
 * status, job_events is an append-only log, printer_state holds connection fields and a readiness
 * barrier, and action_receipts makes manual resolutions idempotent. Each state change runs in a
 * transaction: it reads the job, checks that the source status is allowed, updates with a
 * compare-and-set on state_version and appends an event, so a stale or late caller changes
 * nothing. The normal path is createJob, then claimNextQueued, markRiskStarted and finishJob. An
 * UNKNOWN job, or any leftover PREPARING or RUNNING job, makes claimNextQueued return null until
 * recoverOnStartup, resolveUnknownResult and confirmNewSessionReady move things on.
 */
package com.ixlebex.probe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;

/**
 * 本机持久任务队列与打印记录（SQLite）。
 *
 * 状态机：
 *   QUEUED->PREPARING->RUNNING->SUCCEEDED
 *   PREPARING->FAILED(准备期确定失败)
 *   QUEUED->CANCELLED(未开始无痕)、PREPARING/RUNNING->UNKNOWN
 *   UNKNOWN 经人工处置变为 SUCCEEDED / QUEUED / CLOSED_UNKNOWN。
 */
public final class JobStore extends SQLiteOpenHelper {

    // 任务状态
    public static final String ST_QUEUED = "QUEUED";
    public static final String ST_PREPARING = "PREPARING";
    public static final String ST_RUNNING = "RUNNING";
    public static final String ST_SUCCEEDED = "SUCCEEDED";
    public static final String ST_FAILED = "FAILED";
    public static final String ST_CANCELLED = "CANCELLED";
    public static final String ST_UNKNOWN = "UNKNOWN";
    public static final String ST_CLOSED_UNKNOWN = "CLOSED_UNKNOWN";

    /**
     * Values written to result_source; the upgrade migration also writes legacy-device-unverified,
     * and manual resolutions write manual.
     */
    public static final String SRC_DEVICE = "device";
    public static final String SRC_MANUAL = "manual";
    public static final String SRC_TIMEOUT = "timeout";
    public static final String SRC_ERROR = "error";

    /**
     * In-memory copy of one jobs row as filled by readJob; changing its fields writes nothing
     * back, and codec_version is not carried.
     */
    public static final class Job {
        public long seq;
        public String jobId;
        public String idemKey;
        public String contentHash;
        public String profileId;
        public byte[] raster;
        public int density;
        public int copies;
        public String status;
        public String stage;
        /**
         * Raised only by markRiskStarted, to the value its caller passes; claiming, recovery and a
         * manual retry leave it as stored.
         */
        public int attemptNo;
        /**
         * 0 or 1; set to 1 by markRiskStarted and reset to 0 only by a manual retry, so recovery
         * uses it to choose between QUEUED and UNKNOWN.
         */
        public int riskStarted;
        /**
         * Starts at 1 and grows by one on each successful write; every update uses it as its
         * compare-and-set condition, and manual actions must quote it.
         */
        public int stateVersion;
        public String resultSource;
        public String errorCode;
        public long createdAt;
        public long finishedAt;
    }

    /**
     * accepted with duplicate means a stored job with the same hash was returned; conflict and
     * capacityFull come with accepted false and an error text; job is the stored or conflicting
     * row, or null after a validation or write failure.
     */
    public static final class CreateResult {
        public boolean accepted;
        public boolean duplicate;
        public boolean conflict;
        public boolean capacityFull;
        public String error = "";
        public Job job;
    }

    /**
     * The only actions resolveUnknownResult accepts: printed closes as SUCCEEDED, retry returns
     * the job to QUEUED, and abandon closes as CLOSED_UNKNOWN.
     */
    public static final String ACT_PRINTED = "printed";
    public static final String ACT_RETRY = "retry";
    public static final String ACT_ABANDON = "abandon";

    /**
     * When ok is false, code holds NOT_FOUND, VERSION_CONFLICT, STATE_CONFLICT, INVALID_ACTION or
     * ACTION_ID_CONFLICT; status and stateVersion are set only on success, and duplicate marks a
     * replay answered from a stored receipt.
     */
    public static final class ActionResult {
        public boolean ok;
        public String code = "";
        public String message = "";
        public String status;
        public int stateVersion;
        public boolean duplicate;
    }

    /**
     * Snapshot of the barrier columns of one printer_state row; with no row every field keeps its
     * default, so required is false and version is 0.
     */
    public static final class ReadinessBarrier {
        public boolean required;
        public int version;
        public String reason = "";
        public int blockedSessionId;
    }

    /**
     * The name parameter lets another database file be opened, while the public constructor passes
     * DB_NAME; keeping the application context means the helper holds no activity or service
     * context.
     */
    JobStore(Context context, String name) {
        super(context.getApplicationContext(), name, null, DB_VERSION);
    }

    public JobStore(Context context) {
        this(context, DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per accepted print: seq gives FIFO order, job_id and idempotency_key are each
        // unique, and the raster is kept as a blob next to its hash.
        db.execSQL("CREATE TABLE jobs ("
                + "seq INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "job_id TEXT NOT NULL UNIQUE,"
                + "idempotency_key TEXT NOT NULL,"
                + "content_hash TEXT NOT NULL,"
                + "profile_id TEXT NOT NULL,"
                + "codec_version INTEGER NOT NULL,"
                + "raster_blob BLOB,"
                + "density INTEGER NOT NULL,"
                + "copies INTEGER NOT NULL,"
                + "status TEXT NOT NULL,"
                + "stage TEXT,"
                + "attempt_no INTEGER NOT NULL DEFAULT 0,"
                + "risk_started INTEGER NOT NULL DEFAULT 0,"
                + "state_version INTEGER NOT NULL DEFAULT 1,"
                + "result_source TEXT,"
                + "error_code TEXT,"
                + "created_at INTEGER NOT NULL,"
                + "finished_at INTEGER"
                + ")");
        // The unique index makes a second insert with the same key fail at the database level,
        // which insertOrThrow in createJob turns into an exception.
        db.execSQL("CREATE UNIQUE INDEX idx_jobs_idem ON jobs(idempotency_key)");
        db.execSQL("CREATE INDEX idx_jobs_status ON jobs(status)");
        // One row per printer id: updatePrinterState writes the connection fields, and
        // requireNewSession and confirmNewSessionReady write the barrier columns.
        db.execSQL("CREATE TABLE printer_state ("
                + "printer_id TEXT PRIMARY KEY,"
                + "active_job_id TEXT,"
                + "connection_state TEXT,"
                + "session_id INTEGER,"
                + "ready_required INTEGER NOT NULL DEFAULT 0,"
                + "blocked_session_id INTEGER NOT NULL DEFAULT 0,"
                + "readiness_version INTEGER NOT NULL DEFAULT 0,"
                + "ready_reason TEXT,"
                + "updated_at INTEGER NOT NULL"
                + ")");
        // appendEvent only inserts rows here; nothing in this class updates or deletes them.
        db.execSQL("CREATE TABLE job_events ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "job_id TEXT NOT NULL,"
                + "attempt_no INTEGER NOT NULL,"
                + "action_id TEXT,"
                + "from_status TEXT,"
                + "to_status TEXT NOT NULL,"
                + "stage TEXT,"
                + "details TEXT,"
                + "created_at INTEGER NOT NULL"
                + ")");
        db.execSQL("CREATE INDEX idx_events_job ON job_events(job_id)");
        // New installs get the receipts table here; databases from version 1 get it in onUpgrade.
        createActionReceipts(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The only step is the move to version 2: barrier columns, the receipts table, outcome
        // migration, then a barrier if any job is still UNKNOWN. Existing printer_state rows get 0
        // in the new integer columns, so no barrier is set by the ALTERs themselves.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE printer_state ADD COLUMN ready_required "
                    + "INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE printer_state ADD COLUMN blocked_session_id "
                    + "INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE printer_state ADD COLUMN readiness_version "
                    + "INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE printer_state ADD COLUMN ready_reason TEXT");
            createActionReceipts(db);
            // 修正历史结论；仍有 UNKNOWN 任务时要求新连接后再处理。
            migrateLegacyOutcomes(db);
            // One row is enough: if any job is UNKNOWN after migration, claiming stays blocked
            // until a new session is confirmed.
            try (Cursor legacy = db.query("jobs", new String[]{"job_id"}, "status=?",
                    new String[]{ST_UNKNOWN}, null, null, "seq ASC", "1")) {
                if (legacy.moveToFirst()) {
                    requireNewSession(db, "升级时存在未知任务");
                }
            }
        }
    }

    /**
     * One row per manual action_id storing the inputs that were checked and the outcome that was
     * written, so a replay with the same id gets the same answer without touching the job.
     */
    private static void createActionReceipts(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE action_receipts ("
                + "action_id TEXT PRIMARY KEY,"
                + "job_id TEXT NOT NULL,"
                + "action TEXT NOT NULL,"
                + "expected_version INTEGER NOT NULL,"
                + "result_status TEXT NOT NULL,"
                + "result_version INTEGER NOT NULL,"
                + "created_at INTEGER NOT NULL"
                + ")");
    }

    /**
     * 仅按已落库的既有事件标签修正旧版本的结论；不读取或回放光栅。
     * 原人工放弃改为关闭未知，而不是改判成功。
     */
    private void migrateLegacyOutcomes(SQLiteDatabase db) {
        // Ids, versions and attempt numbers are collected and the cursor closed before any update
        // writes to the same table.
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        // Selects FAILED jobs with source manual that have a MANUAL_ABANDON event ending in
        // FAILED; the event rows themselves are kept.
        try (Cursor c = db.query("jobs", new String[]{"job_id", "state_version",
                        "attempt_no"},
                "status=? AND result_source=? AND EXISTS ("
                        + "SELECT 1 FROM job_events e WHERE e.job_id=jobs.job_id "
                        + "AND e.stage=? AND e.to_status=?)",
                new String[]{ST_FAILED, SRC_MANUAL, "MANUAL_ABANDON", ST_FAILED},
                null, null, "seq ASC")) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        }
        for (String[] record : rows) {
            ContentValues corrected = new ContentValues();
            corrected.put("status", ST_CLOSED_UNKNOWN);
            corrected.put("stage", "LEGACY_MANUAL_ABANDON");
            // Bumping the version makes any caller still holding the pre-upgrade version fail its
            // compare-and-set.
            corrected.put("state_version", Integer.parseInt(record[1]) + 1);
            // The where clause repeats status and source, so a row changes only if it still
            // matches the selection.
            db.update("jobs", corrected, "job_id=? AND status=? AND result_source=?",
                    new String[]{record[0], ST_FAILED, SRC_MANUAL});
            appendEvent(db, record[0], Integer.parseInt(record[2]), null, ST_FAILED,
                    ST_CLOSED_UNKNOWN, "MIGRATED_LEGACY_OUTCOME",
                    "原人工放弃事件保留，修正为结果仍未知的关闭状态");
        }
        // One barrier covers all corrected rows, raised only if at least one was found.
        if (!rows.isEmpty()) {
            requireNewSession(db, "升级保留历史人工放弃的未知结论，须新连接后继续");
        }
        // 旧设备成功记录保留 SUCCEEDED 终态，不在升级中重打，
        // 但标记为未核实的历史设备结果。
        java.util.List<String[]> legacySuccess = new java.util.ArrayList<>();
        // Second pass: SUCCEEDED rows with source device keep their terminal status and are not
        // printed again.
        try (Cursor c = db.query("jobs", new String[]{"job_id", "state_version",
                        "attempt_no"},
                "status=? AND result_source=?", new String[]{ST_SUCCEEDED, SRC_DEVICE},
                null, null, "seq ASC")) {
            while (c.moveToNext()) {
                legacySuccess.add(new String[]{c.getString(0), c.getString(1),
                        c.getString(2)});
            }
        }
        for (String[] record : legacySuccess) {
            ContentValues corrected = new ContentValues();
            // Only source, error code, stage and version change; for example, a row at version 3
            // ends at version 4 with source legacy-device-unverified and status still SUCCEEDED.
            corrected.put("result_source", "legacy-device-unverified");
            corrected.put("error_code", "LEGACY_COMPLETION_UNVERIFIED");
            corrected.put("stage", "LEGACY_DEVICE_RESULT");
            corrected.put("state_version", Integer.parseInt(record[1]) + 1);
            db.update("jobs", corrected, "job_id=? AND status=? AND result_source=?",
                    new String[]{record[0], ST_SUCCEEDED, SRC_DEVICE});
            appendEvent(db, record[0], Integer.parseInt(record[2]), null,
                    ST_SUCCEEDED, ST_SUCCEEDED, "MIGRATED_LEGACY_OUTCOME",
                    "旧设备成功记录未按新完成协议核实；保留终态，不重打");
        }
    }

    /**
     * The digest covers the size as text such as 384x240, one byte each for density and copies
     * (their low 8 bits), then the profile id and the raster, so two requests match only when all
     * of these agree. The result is 64 lowercase hex digits; any exception returns a hash_error_
     * string instead of throwing.
     */
    public static String contentHash(byte[] raster, int widthPx, int heightPx,
                                     int density, int copies, String profileId) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((widthPx + "x" + heightPx).getBytes("UTF-8"));
            md.update((byte) density);
            md.update((byte) copies);
            md.update(profileId.getBytes("UTF-8"));
            md.update(raster);
            byte[] hashBytes = md.digest();
            StringBuilder hexBuilder = new StringBuilder(hashBytes.length * 2);
            for (byte byteValue : hashBytes) {
                hexBuilder.append(String.format("%02x", byteValue & 0xFF));
            }
            return hexBuilder.toString();
        } catch (Exception ex) {
            return "hash_error_" + ex.getMessage();
        }
    }

    /**
     * 创建作业：
     * - 幂等键已存在且内容相同时返回已有作业，不复制光栅；
     * - 同 key 但内容哈希不同 → 明确冲突，拒绝而非替换；
     * - 达到队列容量上限 → 拒绝入队；
     * - 正常 QUEUED，stage=ACCEPTED，写入事件。
     */
    public synchronized CreateResult createJob(String idemKey, byte[] raster,
                                               int widthPx, int heightPx,
                                               int density, int copies, String profileId) {
        // Uses DEFAULT_MAX_QUEUE as the limit.
        return createJob(idemKey, raster, widthPx, heightPx, density, copies, profileId,
                DEFAULT_MAX_QUEUE);
    }

    public synchronized CreateResult createJob(String idemKey, byte[] raster,
                                               int widthPx, int heightPx,
                                               int density, int copies, String profileId,
                                               int maxQueue) {
        CreateResult result = new CreateResult();
        // Checked before any hashing or database work; the job field stays null.
        if (idemKey == null || idemKey.isEmpty()) {
            result.error = "幂等键不能为空";
            return result;
        }
        if (maxQueue < 1) {
            result.error = "队列容量必须为正整数";
            return result;
        }
        // The hash is computed outside the transaction and is the only value compared for
        // idempotency.
        String contentHash = contentHash(raster, widthPx, heightPx, density, copies, profileId);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // The idempotency lookup comes before the capacity check, so a retry of an accepted
            // request is answered even when the queue is full; a matching hash returns the stored
            // job whatever its current status.
            try (Cursor existing = database.query("jobs", null, "idempotency_key=?",
                    new String[]{idemKey}, null, null, null)) {
                if (existing.moveToFirst()) {
                    Job previousJob = readJob(existing);
                    if (contentHash.equals(previousJob.contentHash)) {
                        result.accepted = true;
                        result.duplicate = true;
                        result.job = previousJob;
                        database.setTransactionSuccessful();
                        return result;
                    }
                    result.conflict = true;
                    result.error = "幂等键已存在但内容不同";
                    result.job = previousJob;
                    // Returning without setTransactionSuccessful ends in a rollback, and nothing
                    // has been written at this point.
                    return result;
                }
            }
            // Only QUEUED, PREPARING and RUNNING count, so UNKNOWN and terminal jobs use no
            // capacity; with maxQueue 100 and 100 such jobs the request is refused.
            try (Cursor capacityCursor = database.rawQuery(
                    "SELECT COUNT(*) FROM jobs WHERE status IN (?,?,?)",
                    new String[]{ST_QUEUED, ST_PREPARING, ST_RUNNING})) {
                if (capacityCursor.moveToFirst() && capacityCursor.getInt(0) >= maxQueue) {
                    result.capacityFull = true;
                    result.error = "队列已满（上限 " + maxQueue + "）";
                    return result;
                }
            }
            // The id joins the current millis with a random hex suffix below ffff; a clash with an
            // existing job_id makes insertOrThrow throw, and the catch reports it as a write
            // failure.
            String jobId = "job_" + System.currentTimeMillis() + "_"
                    + Integer.toHexString((int) (Math.random() * 0xFFFF));
            ContentValues values = new ContentValues();
            values.put("job_id", jobId);
            values.put("idempotency_key", idemKey);
            values.put("content_hash", contentHash);
            values.put("profile_id", profileId);
            values.put("codec_version", 1);
            values.put("raster_blob", raster);
            values.put("density", density);
            values.put("copies", copies);
            values.put("status", ST_QUEUED);
            values.put("stage", "ACCEPTED");
            values.put("attempt_no", 0);
            values.put("risk_started", 0);
            values.put("state_version", 1);
            values.put("created_at", System.currentTimeMillis());
            // The returned row id is the AUTOINCREMENT seq, which the ACCEPTED event records.
            long rowId = database.insertOrThrow("jobs", null, values);
            appendEvent(database, jobId, 0, null, null, ST_QUEUED, "ACCEPTED",
                    "接单成功 seq=" + rowId);
            // Re-read inside the transaction so the caller gets the stored row with its seq and
            // defaults.
            result.job = findJob(database, jobId);
            result.accepted = true;
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            result.accepted = false;
            result.job = null;
            result.error = "写入失败: " + ex.getMessage();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /** 原子标记风险点并进入 RUNNING；attemptNo 须为当前尝试号加一。 */
    public boolean markRiskStarted(String jobId, int attemptNo) {
        // Locks the instance for the whole read-check-write, like the synchronized methods do.
        synchronized (this) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                // Requires PREPARING, no risk mark yet, and attemptNo exactly one above the stored
                // value: a job stored with attempt_no 0 must be passed 1, and a second call with 1
                // then fails because risk_started is 1.
                Job existingJob = findJob(database, jobId);
                if (existingJob == null
                        || !ST_PREPARING.equals(existingJob.status)
                        || existingJob.riskStarted != 0
                        || attemptNo != existingJob.attemptNo + 1) {
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put("risk_started", 1);
                values.put("status", ST_RUNNING);
                values.put("stage", "SENDING");
                values.put("attempt_no", attemptNo);
                values.put("state_version", existingJob.stateVersion + 1);
                // Compare-and-set on state_version: if another write landed after findJob, no row
                // changes and false is returned with the transaction rolled back.
                if (database.update("jobs", values,
                        "job_id=? AND status=? AND risk_started=0 AND state_version=?",
                        new String[]{jobId, ST_PREPARING, String.valueOf(existingJob.stateVersion)}) != 1) {
                    return false;
                }
                appendEvent(database, jobId, attemptNo, null, ST_PREPARING, ST_RUNNING,
                        "RISK_STARTED", "已跨过打印风险点");
                database.setTransactionSuccessful();
                return true;
            } finally {
                database.endTransaction();
            }
        }
    }

    /** 更新阶段细节（不改状态、不标风险点）。 */
    public synchronized void updateStage(String jobId, String stage) {
        // Runs without a transaction; the versioned where clause below turns the write into a
        // no-op if the job changed after this read.
        Job existingJob = getJob(jobId);
        if (existingJob == null) {
            return;
        }
        // Only PREPARING and RUNNING jobs take stage changes; other statuses are left as stored.
        if (!ST_PREPARING.equals(existingJob.status) && !ST_RUNNING.equals(existingJob.status)) {
            return;
        }
        // The same stage, including both null, writes nothing and keeps the version.
        if (stage == null ? existingJob.stage == null : stage.equals(existingJob.stage)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("stage", stage);
        values.put("state_version", existingJob.stateVersion + 1);
        // The row count is not checked: after a lost race nothing changes and the method still
        // returns normally. No event is logged for stage changes.
        getWritableDatabase().update("jobs", values,
                "job_id=? AND state_version=? AND status=?",
                new String[]{jobId, String.valueOf(existingJob.stateVersion),
                        existingJob.status});
    }

    /** 不校验 attemptNo 的终态落盘。 */
    public synchronized boolean finishJob(String jobId, String status, String resultSource,
                                          String errorCode, String detail) {
        // -1 turns off the attempt check in the overload below.
        return finishJob(jobId, -1, status, resultSource, errorCode, detail);
    }

    /**
     * 终态落盘 + 写事件。匹配当前状态才落盘，避免 UNKNOWN 之后被迟到的设备回调覆盖；
     * expectedAttemptNo >= 0 时须与当前 attemptNo 一致，禁止迟到结果跨尝试落账。
     */
    public synchronized boolean finishJob(String jobId, int expectedAttemptNo, String status,
                                          String resultSource, String errorCode, String detail) {
        // The checks, update, event and possible barrier all share one transaction, so they commit
        // together or not at all.
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            Job existingJob = findJob(database, jobId);
            if (existingJob == null) {
                return false;
            }
            // With a non-negative expectedAttemptNo, a result reported for attempt 1 is refused
            // once the stored attempt is 2.
            if (expectedAttemptNo >= 0 && expectedAttemptNo != existingJob.attemptNo) {
                return false;
            }
            // Allowed moves: CANCELLED only from QUEUED without risk, SUCCEEDED only from RUNNING
            // with risk set, FAILED only from PREPARING without risk, UNKNOWN from PREPARING or
            // RUNNING; any other target, such as QUEUED or CLOSED_UNKNOWN, returns false.
            if (ST_CANCELLED.equals(status)) {
                if (!ST_QUEUED.equals(existingJob.status) || existingJob.riskStarted != 0) {
                    return false;
                }
            } else if (ST_SUCCEEDED.equals(status)) {
                if (!ST_RUNNING.equals(existingJob.status) || existingJob.riskStarted != 1) {
                    return false;
                }
            } else if (ST_FAILED.equals(status)) {
                if (!ST_PREPARING.equals(existingJob.status) || existingJob.riskStarted != 0) {
                    return false;
                }
            } else if (ST_UNKNOWN.equals(status)) {
                if (!ST_RUNNING.equals(existingJob.status)
                        && !ST_PREPARING.equals(existingJob.status)) {
                    return false;
                }
            } else {
                return false;
            }
            // Stage is not changed here, so the last stage written by claim, risk mark or
            // updateStage stays on the row.
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("result_source", resultSource);
            values.put("error_code", errorCode);
            // UNKNOWN is not final, so finished_at is cleared; every other target stamps the
            // current time.
            if (ST_UNKNOWN.equals(status)) {
                values.putNull("finished_at");
            } else {
                values.put("finished_at", System.currentTimeMillis());
            }
            values.put("state_version", existingJob.stateVersion + 1);
            // The compare-and-set on status and version refuses a write if anything changed since
            // findJob.
            if (database.update("jobs", values,
                    "job_id=? AND status=? AND state_version=?",
                    new String[]{jobId, existingJob.status,
                            String.valueOf(existingJob.stateVersion)}) != 1) {
                return false;
            }
            // The event records the attempt stored on the job and the status it left.
            appendEvent(database, jobId, existingJob.attemptNo, null, existingJob.status,
                    status, "FINISH", detail);
            // The barrier is raised in the same transaction, so claiming stops as soon as the
            // UNKNOWN status commits.
            if (ST_UNKNOWN.equals(status)) {
                requireNewSession(database, "任务结果未知，人工处置后须重新连接");
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * ok stays false, status null and stateVersion 0.
     */
    private static ActionResult rejected(String code, String message) {
        ActionResult result = new ActionResult();
        result.code = code;
        result.message = message;
        return result;
    }

    /** QUEUED 且未标风险点的作业可按版本 CAS 取消；expectedVersion 为空时不校验版本。 */
    public ActionResult cancelQueued(String jobId, Integer expectedVersion) {
        synchronized (this) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                Job existingJob = findJob(database, jobId);
                if (existingJob == null) {
                    return rejected("NOT_FOUND", "任务不存在");
                }
                // A null expectedVersion skips the version check; otherwise the Integer is unboxed
                // and compared with the stored version.
                if (expectedVersion != null && expectedVersion != existingJob.stateVersion) {
                    return rejected("VERSION_CONFLICT", "状态版本冲突");
                }
                // Once claimed into PREPARING, a job can no longer be cancelled here.
                if (!ST_QUEUED.equals(existingJob.status) || existingJob.riskStarted != 0) {
                    return rejected("STATE_CONFLICT", "任务已被认领或已开始，不可取消");
                }
                ContentValues values = new ContentValues();
                values.put("status", ST_CANCELLED);
                values.put("stage", "CANCELLED_BEFORE_START");
                values.put("result_source", SRC_MANUAL);
                values.put("finished_at", System.currentTimeMillis());
                values.put("state_version", existingJob.stateVersion + 1);
                // The where clause repeats every checked condition, so a concurrent claim or
                // change makes this update hit no row.
                if (database.update("jobs", values,
                        "job_id=? AND status=? AND risk_started=0 AND state_version=?",
                        new String[]{jobId, ST_QUEUED,
                                String.valueOf(existingJob.stateVersion)}) != 1) {
                    return rejected("STATE_CONFLICT", "任务状态已变化");
                }
                appendEvent(database, jobId, existingJob.attemptNo, null, existingJob.status,
                        ST_CANCELLED, "CANCELLED_BEFORE_START", "用户在认领前取消");
                database.setTransactionSuccessful();
                ActionResult result = new ActionResult();
                result.ok = true;
                result.status = ST_CANCELLED;
                // Returns the version just written, so a caller can chain a later compare-and-set.
                result.stateVersion = existingJob.stateVersion + 1;
                return result;
            } finally {
                database.endTransaction();
            }
        }
    }

    /** 成功时返回 "OK"，否则返回拒绝原因。 */
    public synchronized String resolveUnknown(String jobId, String action, String actionId,
                                               int expectedVersion) {
        // Only the message is passed on; the code and duplicate flag are dropped, so a replay also
        // reports OK.
        ActionResult result = resolveUnknownResult(jobId, action, actionId, expectedVersion);
        return result.ok ? "OK" : result.message;
    }

    /** 人工处置 UNKNOWN 任务；被屏蔽会话取当前 session_id。 */
    public ActionResult resolveUnknownResult(String jobId, String action, String actionId,
                                              int expectedVersion) {
        synchronized (this) {
            // A null bound makes the barrier block whatever session_id printer_state holds at that
            // moment.
            return resolveUnknownResult(jobId, action, actionId, expectedVersion, null);
        }
    }

    /**
     * 人工处置 UNKNOWN 任务，按 action_id 幂等。blockedSessionUpperBound 非空时
     * 作为被屏蔽会话写入就绪屏障，否则取当前 session_id。
     */
    public synchronized ActionResult resolveUnknownResult(String jobId, String action,
                                                          String actionId,
                                                          int expectedVersion,
                                                          Integer blockedSessionUpperBound) {
        // Arguments are checked before the database is opened; versions start at 1, so a value
        // below 1 cannot match any job.
        if (actionId == null || actionId.trim().isEmpty() || expectedVersion < 1) {
            return rejected("INVALID_ACTION", "需要非空 action_id 和有效 expected_version");
        }
        if (!ACT_PRINTED.equals(action) && !ACT_RETRY.equals(action)
                && !ACT_ABANDON.equals(action)) {
            return rejected("INVALID_ACTION", "未知动作");
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // The receipt lookup comes first: a replayed action_id returns the stored status and
            // version even if the job has moved on, and writes nothing. The same id with a
            // different job, action or expected version is refused.
            try (Cursor receipt = database.query("action_receipts", null,
                    "action_id=?", new String[]{actionId}, null, null, null)) {
                if (receipt.moveToFirst()) {
                    if (!jobId.equals(receipt.getString(
                                    receipt.getColumnIndexOrThrow("job_id")))
                            || !action.equals(receipt.getString(
                                    receipt.getColumnIndexOrThrow("action")))
                            || expectedVersion != receipt.getInt(
                                    receipt.getColumnIndexOrThrow("expected_version"))) {
                        return rejected("ACTION_ID_CONFLICT", "action_id 已用于不同参数");
                    }
                    ActionResult old = new ActionResult();
                    old.ok = true;
                    old.duplicate = true;
                    old.status = receipt.getString(
                            receipt.getColumnIndexOrThrow("result_status"));
                    old.stateVersion = receipt.getInt(
                            receipt.getColumnIndexOrThrow("result_version"));
                    return old;
                }
            }
            Job existingJob = findJob(database, jobId);
            if (existingJob == null) {
                return rejected("NOT_FOUND", "任务不存在");
            }
            // Status is checked before version, so a job that is not UNKNOWN reports
            // STATE_CONFLICT even when the version is also stale.
            if (!ST_UNKNOWN.equals(existingJob.status)) {
                return rejected("STATE_CONFLICT", "任务状态为 " + existingJob.status + "，不是 UNKNOWN");
            }
            if (existingJob.stateVersion != expectedVersion) {
                return rejected("VERSION_CONFLICT", "状态版本冲突（当前 "
                        + existingJob.stateVersion + "，期望 " + expectedVersion + "）");
            }
            ContentValues values = new ContentValues();
            values.put("state_version", existingJob.stateVersion + 1);
            String newStatus;
            String newStage;
            // printed closes as SUCCEEDED with source manual; error_code and attempt_no are kept.
            if (ACT_PRINTED.equals(action)) {
                newStatus = ST_SUCCEEDED;
                newStage = "MANUAL_OK";
                values.put("result_source", SRC_MANUAL);
                values.put("finished_at", System.currentTimeMillis());
            } else if (ACT_RETRY.equals(action)) {
                newStatus = ST_QUEUED;
                newStage = "MANUAL_RETRY";
                values.put("risk_started", 0);
                values.putNull("result_source");
                values.putNull("error_code");
                values.putNull("finished_at");
            } else {
                newStatus = ST_CLOSED_UNKNOWN;
                newStage = "MANUAL_ABANDON";
                values.put("result_source", SRC_MANUAL);
                values.put("finished_at", System.currentTimeMillis());
            }
            values.put("status", newStatus);
            values.put("stage", newStage);
            // The compare-and-set uses the caller's expectedVersion, which matched the stored
            // version just above.
            if (database.update("jobs", values,
                    "job_id=? AND status=? AND state_version=?",
                    new String[]{jobId, ST_UNKNOWN, String.valueOf(expectedVersion)}) != 1) {
                return rejected("STATE_CONFLICT", "任务状态已变化");
            }
            appendEvent(database, jobId, existingJob.attemptNo, actionId, ST_UNKNOWN,
                    newStatus, newStage,
                    ACT_ABANDON.equals(action) ? "停止追查，结果仍未知，不重印"
                            : ACT_RETRY.equals(action) ? "人工确认未打印；保留原顺序，等待新连接后重试"
                            : "人工确认已打印");
            // The receipt goes in with the job change; if this insert throws, the exception leaves
            // the method and the job change rolls back too.
            ContentValues receipt = new ContentValues();
            receipt.put("action_id", actionId);
            receipt.put("job_id", jobId);
            receipt.put("action", action);
            receipt.put("expected_version", expectedVersion);
            receipt.put("result_status", newStatus);
            // Example: an UNKNOWN job at version 5 resolved with retry and expectedVersion 5
            // becomes QUEUED at version 6; the receipt stores 5 and 6, and a replay with the same
            // id returns QUEUED and 6.
            receipt.put("result_version", existingJob.stateVersion + 1);
            receipt.put("created_at", System.currentTimeMillis());
            database.insertOrThrow("action_receipts", null, receipt);
            // Every accepted action, printed and abandon included, raises the barrier, so the
            // queue moves again only after a new session is confirmed.
            requireNewSession(database,
                    "人工处置未知任务后，须手动断开并重新连接打印机", blockedSessionUpperBound);
            database.setTransactionSuccessful();
            ActionResult result = new ActionResult();
            result.ok = true;
            result.status = newStatus;
            result.stateVersion = existingJob.stateVersion + 1;
            return result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 启动自修复：
     * - PREPARING/RUNNING 且未标风险点 → 回 QUEUED（原顺序等待重放）；
     * - PREPARING/RUNNING 且已标风险点 → UNKNOWN。
     * 返回修复数量。
     */
    public int recoverOnStartup() {
        synchronized (this) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                // All orphans are read first and then rewritten, inside one transaction, so
                // recovery commits fully or not at all.
                java.util.List<Job> activeJobs = new java.util.ArrayList<>();
                try (Cursor activeCursor = database.query("jobs", null, "status IN (?,?)",
                        new String[]{ST_PREPARING, ST_RUNNING}, null, null,
                        "seq ASC")) {
                    while (activeCursor.moveToNext()) {
                        activeJobs.add(readJob(activeCursor));
                    }
                }
                int recovered = 0;
                for (Job orphan : activeJobs) {
                    // risk_started decides: without the mark the job is re-queued in its old seq
                    // place, and with it the job becomes UNKNOWN and is not re-queued.
                    String newStatus = orphan.riskStarted != 0 ? ST_UNKNOWN : ST_QUEUED;
                    ContentValues values = new ContentValues();
                    values.put("status", newStatus);
                    // The stage RECOVERED replaces the old stage; attempt_no and risk_started stay
                    // as stored.
                    values.put("stage", "RECOVERED");
                    values.put("state_version", orphan.stateVersion + 1);
                    if (orphan.riskStarted != 0) {
                        values.put("result_source", SRC_ERROR);
                        values.put("error_code", "CRASH_AFTER_RISK");
                        values.putNull("finished_at");
                        // Called once for each orphan with the risk mark, and each call raises
                        // readiness_version by one; the blocked session is the session_id stored
                        // at that time.
                        requireNewSession(database,
                                "重启发现已跨风险点任务，需人工处置并重新连接");
                    }
                    // The count adds the rows each compare-and-set changed.
                    recovered += database.update("jobs", values,
                            "job_id=? AND status=? AND state_version=?",
                            new String[]{orphan.jobId, orphan.status,
                                    String.valueOf(orphan.stateVersion)});
                    appendEvent(database, orphan.jobId, orphan.attemptNo, null,
                            orphan.status, newStatus, "RECOVERED",
                            orphan.riskStarted != 0 ? "恢复为未知，不自动重放" : "未发送，恢复排队");
                }
                database.setTransactionSuccessful();
                return recovered;
            } finally {
                database.endTransaction();
            }
        }
    }

    public synchronized Job getJob(String jobId) {
        // Returns a fresh snapshot of the row, raster included, or null when the id is absent.
        SQLiteDatabase database = getWritableDatabase();
        return findJob(database, jobId);
    }

    public synchronized Job getJobByIdempotencyKey(String idempotencyKey) {
        // A null key returns null without a query; the unique index means at most one row matches.
        if (idempotencyKey == null) {
            return null;
        }
        SQLiteDatabase database = getReadableDatabase();
        try (Cursor cursor = database.query("jobs", null, "idempotency_key=?",
                new String[]{idempotencyKey}, null, null, null)) {
            return cursor.moveToFirst() ? readJob(cursor) : null;
        }
    }

    /**
     * Callers use it inside their own transactions, so it sees their uncommitted writes, such as
     * the row createJob has just inserted.
     */
    private Job findJob(SQLiteDatabase database, String jobId) {
        try (Cursor cursor = database.query("jobs", null, "job_id=?",
                new String[]{jobId}, null, null, null)) {
            return cursor.moveToFirst() ? readJob(cursor) : null;
        }
    }

    /**
     * Newest first by seq, at most limit rows, each with its raster blob.
     */
    public synchronized java.util.List<Job> listJobs(int limit) {
        java.util.List<Job> jobs = new java.util.ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        try (Cursor cursor = database.query("jobs", null, null, null, null, null,
                "seq DESC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                jobs.add(readJob(cursor));
            }
        }
        return jobs;
    }

    /** 只读预览，不改状态。 */
    public synchronized Job nextQueued(String printerId) {
        // Oldest QUEUED job by seq; unlike claimNextQueued it checks neither blocking jobs nor the
        // barrier and changes nothing, so its answer can differ from what a claim returns.
        SQLiteDatabase database = getWritableDatabase();
        try (Cursor cursor = database.query("jobs", null, "status=?",
                new String[]{ST_QUEUED}, null, null, "seq ASC", "1")) {
            return cursor.moveToFirst() ? readJob(cursor) : null;
        }
    }

    /**
     * 原子领取下一个 QUEUED 作业：QUEUED->PREPARING；
     * 事务内存在 PREPARING/RUNNING/UNKNOWN 作业或就绪屏障未解除时不领取。
     */
    public synchronized Job claimNextQueued(String printerId) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // One job at a time: any PREPARING, RUNNING or UNKNOWN job blocks every later claim.
            try (Cursor unknownCursor = database.query("jobs", new String[]{"job_id"},
                    "status IN (?,?,?)",
                    new String[]{ST_PREPARING, ST_RUNNING, ST_UNKNOWN}, null, null, "seq ASC", "1")) {
                if (unknownCursor.moveToFirst()) {
                    return null;
                }
            }
            // Reads the barrier row for the given printerId; with no row for that id, required is
            // false and claiming goes on.
            if (readinessBarrier(database, printerId).required) {
                return null;
            }
            Job candidate;
            // Oldest QUEUED job by seq, which keeps retried and recovered jobs ahead of newer
            // ones.
            try (Cursor queued = database.query("jobs", null, "status=?",
                    new String[]{ST_QUEUED}, null, null, "seq ASC", "1")) {
                if (!queued.moveToFirst()) {
                    return null;
                }
                candidate = readJob(queued);
            }
            // attempt_no is left as stored; markRiskStarted raises it when sending starts.
            ContentValues values = new ContentValues();
            values.put("status", ST_PREPARING);
            values.put("stage", "CLAIMED");
            values.put("state_version", candidate.stateVersion + 1);
            // The compare-and-set refuses the claim if the candidate changed after it was read,
            // and null is returned.
            if (database.update("jobs", values,
                    "job_id=? AND status=? AND risk_started=0 AND state_version=?",
                    new String[]{candidate.jobId, ST_QUEUED,
                            String.valueOf(candidate.stateVersion)}) != 1) {
                return null;
            }
            appendEvent(database, candidate.jobId, candidate.attemptNo, null, ST_QUEUED,
                    ST_PREPARING, "CLAIMED", "执行器原子认领");
            // Re-read so the returned job carries the new status, stage and version.
            Job claimed = findJob(database, candidate.jobId);
            database.setTransactionSuccessful();
            return claimed;
        } finally {
            database.endTransaction();
        }
    }

    public synchronized int activeJobCount() {
        // Counts the same statuses as the capacity check in createJob, so it is the number that
        // check compares with maxQueue.
        SQLiteDatabase database = getWritableDatabase();
        try (Cursor cursor = database.rawQuery(
                "SELECT COUNT(*) FROM jobs WHERE status IN (?,?,?)",
                new String[]{ST_QUEUED, ST_PREPARING, ST_RUNNING})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** 返回阻塞后继作业的未知/PREPARING/RUNNING作业（暂停阻塞）。 */
    public synchronized Job blockingJob() {
        // Returns the oldest row whose presence makes claimNextQueued return null.
        SQLiteDatabase database = getWritableDatabase();
        try (Cursor cursor = database.query("jobs", null, "status IN (?,?,?)",
                new String[]{ST_PREPARING, ST_RUNNING, ST_UNKNOWN}, null, null, "seq ASC", "1")) {
            return cursor.moveToFirst() ? readJob(cursor) : null;
        }
    }

    /**
     * Reads columns by name, so the cursor must cover every jobs column read here, as the null
     * projections in this class do.
     */
    private Job readJob(Cursor cursor) {
        Job job = new Job();
        job.seq = cursor.getLong(cursor.getColumnIndexOrThrow("seq"));
        job.jobId = cursor.getString(cursor.getColumnIndexOrThrow("job_id"));
        job.idemKey = cursor.getString(cursor.getColumnIndexOrThrow("idempotency_key"));
        job.contentHash = cursor.getString(cursor.getColumnIndexOrThrow("content_hash"));
        job.profileId = cursor.getString(cursor.getColumnIndexOrThrow("profile_id"));
        job.raster = cursor.getBlob(cursor.getColumnIndexOrThrow("raster_blob"));
        job.density = cursor.getInt(cursor.getColumnIndexOrThrow("density"));
        job.copies = cursor.getInt(cursor.getColumnIndexOrThrow("copies"));
        job.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
        job.stage = cursor.getString(cursor.getColumnIndexOrThrow("stage"));
        job.attemptNo = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_no"));
        job.riskStarted = cursor.getInt(cursor.getColumnIndexOrThrow("risk_started"));
        job.stateVersion = cursor.getInt(cursor.getColumnIndexOrThrow("state_version"));
        job.resultSource = cursor.getString(cursor.getColumnIndexOrThrow("result_source"));
        job.errorCode = cursor.getString(cursor.getColumnIndexOrThrow("error_code"));
        job.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        job.finishedAt = cursor.getLong(cursor.getColumnIndexOrThrow("finished_at"));
        return job;
    }

    /**
     * Writes within the caller's transaction; with insertOrThrow a failed log write throws, and
     * every caller then rolls back the state change it belongs to.
     */
    private void appendEvent(SQLiteDatabase database, String jobId, int attemptNo, String actionId,
                             String fromStatus, String toStatus, String stage, String details) {
        ContentValues values = new ContentValues();
        values.put("job_id", jobId);
        values.put("attempt_no", attemptNo);
        values.put("action_id", actionId);
        values.put("from_status", fromStatus);
        values.put("to_status", toStatus);
        values.put("stage", stage);
        values.put("details", details);
        values.put("created_at", System.currentTimeMillis());
        database.insertOrThrow("job_events", null, values);
    }

    public synchronized java.util.List<String> events(String jobId) {
        java.util.List<String> eventList = new java.util.ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        // One line per event in insertion order: created_at millis, attempt, from and to status,
        // stage and details; a null from_status prints as null.
        try (Cursor cursor = database.query("job_events", null, "job_id=?",
                new String[]{jobId}, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                String line = String.format("%s attempt=%d %s→%s stage=%s %s",
                        cursor.getString(cursor.getColumnIndexOrThrow("created_at")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("attempt_no")),
                        cursor.getString(cursor.getColumnIndexOrThrow("from_status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("to_status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("stage")),
                        cursor.getString(cursor.getColumnIndexOrThrow("details")));
                eventList.add(line);
            }
        }
        return eventList;
    }

    /**
     * Update-then-insert upsert of the connection fields only: an update leaves the barrier
     * columns untouched, and an insert gives them their defaults, so the barrier is off.
     */
    public synchronized void updatePrinterState(String printerId, String activeJobId,
                                                 String state, int sessionId) {
        ContentValues values = new ContentValues();
        values.put("printer_id", printerId);
        values.put("active_job_id", activeJobId);
        values.put("connection_state", state);
        values.put("session_id", sessionId);
        values.put("updated_at", System.currentTimeMillis());
        SQLiteDatabase database = getWritableDatabase();
        int affected = database.update("printer_state", values,
                "printer_id=?", new String[]{printerId});
        if (affected == 0) {
            database.insertOrThrow("printer_state", null, values);
        }
    }

    public synchronized ReadinessBarrier getReadinessBarrier(String printerId) {
        // Reads outside a transaction, so the value can be stale by the time the caller acts;
        // confirmNewSessionReady therefore takes the version the caller observed.
        return readinessBarrier(getWritableDatabase(), printerId);
    }

    /**
     * Used alone and inside the transactions of claim, confirm and requireNewSession; a missing
     * row gives required false, version 0, blocked session 0 and an empty reason.
     */
    private ReadinessBarrier readinessBarrier(SQLiteDatabase database,
                                              String printerId) {
        ReadinessBarrier barrier = new ReadinessBarrier();
        try (Cursor cursor = database.query("printer_state", null,
                "printer_id=?", new String[]{printerId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                barrier.required = cursor.getInt(
                        cursor.getColumnIndexOrThrow("ready_required")) != 0;
                barrier.version = cursor.getInt(
                        cursor.getColumnIndexOrThrow("readiness_version"));
                barrier.blockedSessionId = cursor.getInt(
                        cursor.getColumnIndexOrThrow("blocked_session_id"));
                String reason = cursor.getString(
                        cursor.getColumnIndexOrThrow("ready_reason"));
                barrier.reason = reason == null ? "" : reason;
            }
        }
        return barrier;
    }

    /**
     * 仅当屏障版本与 observedVersion 一致、且 newSessionId 为正并不同于被屏蔽会话时清除。
     * 错误连接、旧视图或重复使用版本都不能使后续 FIFO 离开人工屏障。
     */
    public synchronized boolean confirmNewSessionReady(String printerId,
                                                       int observedVersion,
                                                       int newSessionId) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Example: the barrier is at version 3 and blocks session 7; observed 3 with new
            // session 8 clears it, while new session 7, 0, or observed 2 returns false.
            ReadinessBarrier barrier = readinessBarrier(database, printerId);
            if (!barrier.required || barrier.version != observedVersion
                    || newSessionId <= 0
                    || newSessionId == barrier.blockedSessionId) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("ready_required", 0);
            // The version advances on clearing too, so a version observed before this call can
            // never clear a later barrier.
            values.put("readiness_version", barrier.version + 1);
            values.put("ready_reason", "新会话建立后恢复；不表示旧任务已打印");
            values.put("updated_at", System.currentTimeMillis());
            // The update repeats the required and version checks, so a barrier raised again after
            // the read makes it hit no row.
            int updated = database.update("printer_state", values,
                    "printer_id=? AND ready_required=1 AND readiness_version=?",
                    new String[]{printerId, String.valueOf(observedVersion)});
            if (updated != 1) {
                return false;
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A null bound means the current session_id is blocked.
     */
    private void requireNewSession(SQLiteDatabase database, String reason) {
        requireNewSession(database, reason, null);
    }

    private void requireNewSession(SQLiteDatabase database, String reason,
                                   Integer blockedSessionUpperBound) {
        // Always reads and writes the row for printer id M2_H, whatever printer id the public
        // methods are given.
        ReadinessBarrier current = readinessBarrier(database, "M2_H");
        int activeSession = 0;
        boolean exists;
        try (Cursor active = database.query("printer_state",
                new String[]{"session_id"}, "printer_id=?",
                new String[]{"M2_H"}, null, null, null)) {
            exists = active.moveToFirst();
            if (exists) {
                activeSession = active.getInt(0);
            }
        }
        // Example: a stored session_id of 7 and no bound give blocked 7, so only another positive
        // session can clear it; with no row the blocked id is 0 and any positive session
        // qualifies.
        int blockedSessionId = blockedSessionUpperBound != null
                ? blockedSessionUpperBound
                : activeSession;
        ContentValues values = new ContentValues();
        values.put("printer_id", "M2_H");
        values.put("ready_required", 1);
        values.put("blocked_session_id", blockedSessionId);
        // Each raise bumps the version even when the barrier is already set, so a version observed
        // earlier no longer clears it.
        values.put("readiness_version", current.version + 1);
        values.put("ready_reason", reason);
        values.put("updated_at", System.currentTimeMillis());
        // An update keeps the connection fields; an insert creates a row with only the barrier
        // columns and updated_at set.
        if (exists) {
            database.update("printer_state", values,
                    "printer_id=?", new String[]{"M2_H"});
        } else {
            database.insertOrThrow("printer_state", null, values);
        }
    }

    /**
     * Returns the active job id, connection state, session id and updated_at as strings, or null
     * when the printer has no row.
     */
    public synchronized String[] getPrinterState(String printerId) {
        SQLiteDatabase database = getWritableDatabase();
        try (Cursor cursor = database.query("printer_state",
                new String[]{"active_job_id", "connection_state", "session_id", "updated_at"},
                "printer_id=?", new String[]{printerId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return new String[]{
                        cursor.getString(0), cursor.getString(1),
                        String.valueOf(cursor.getInt(2)), String.valueOf(cursor.getLong(3))};
            }
            return null;
        }
    }

    private static final String DB_NAME = "ixlebex_probe.db";
    /**
     * Databases created at version 1 pass through the single migration step in onUpgrade.
     */
    private static final int DB_VERSION = 2;
    /** 队列容量上限：达到后拒绝入队（createJob 返回 capacityFull）。 */
    private static final int DEFAULT_MAX_QUEUE = 100;
}
