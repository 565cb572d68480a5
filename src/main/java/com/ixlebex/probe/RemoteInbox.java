/*
 * Keeps a local SQLite record of remote deliveries, an outbox of events to send back, and operator
 * actions, so that repeated calls with the same identifiers do not create duplicates. A delivery
 * is first frozen with its request hash. Later steps look it up by task and delivery id and may
 * add a render, a local job id, an error and a report floor, and they refuse to change values
 * already stored. Reports and other events enter the outbox in seq order, are read in batches by
 * pendingEvents, and leave that queue once acknowledged or held for review. An action is begun
 * once per id and marked applied once, which can also queue a held audit event. Every public
 * method is synchronized on the helper instance.
 */
package com.ixlebex.probe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RemoteInbox extends SQLiteOpenHelper {
    /**
     * One deliveries row: pixels and png stay null until saveRender, localJobId stays null until
     * mapJob, and track is true until stopTracking. report_floor is not carried here.
     */
    public static final class Record { public String taskId, deliveryId, requestHash, requestJson, renderedTime, localJobId, errorCode, errorStatus; public byte[] pixels, png; public boolean track; }
    /**
     * One outbox row; reviewCode is filled only by quarantinedEvents.
     */
    public static final class Event { public String eventId, kind, body, reviewCode; }
    /**
     * For an action created by beginAction, applied is false.
     */
    public static final class Action { public String actionId, action; public int expectedVersion; public boolean applied; }

    /**
     * An empty key selects the shared default database file.
     */
    public RemoteInbox(Context context) { this(context, ""); }
    public RemoteInbox(Context context, String key) {
        // Schema version 3 here must match onUpgrade, which accepts only 3 as the target. The
        // helper keeps the application context rather than the caller's context.
        super(context.getApplicationContext(), databaseName(key), null, 3);
    }

    // A non-empty key gets its own database file, named by a SHA-256 prefix of the key.
    private static String databaseName(String key) {
        if (key == null || key.isEmpty()) return "remote_agent_inbox.db";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder suffix = new StringBuilder();
            // The first 12 digest bytes become 24 lowercase hex digits. The & 0xff keeps negative
            // bytes as two digits instead of a sign-extended value, and Locale.ROOT keeps the
            // digits ASCII on any device locale.
            for (int i = 0; i < 12; i++) {
                suffix.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return "remote_agent_inbox_" + suffix + ".db";
        } catch (Exception e) {
            // Any failure to get SHA-256 surfaces as this unchecked exception carrying only this
            // message.
            throw new IllegalStateException("SHA256_UNAVAILABLE");
        }
    }

    /**
     * Creates the full version-3 schema directly, so new installs never pass through onUpgrade.
     * AUTOINCREMENT seq gives the increasing order that the pending queries and the latest-report
     * lookup rely on, and the UNIQUE event_id backs the idempotent outbox inserts.
     */
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE deliveries(task_id TEXT NOT NULL,delivery_id TEXT NOT NULL,request_hash TEXT NOT NULL,request_json TEXT NOT NULL,rendered_time TEXT,pixels BLOB,png BLOB,local_job_id TEXT,error_code TEXT,error_status TEXT NOT NULL DEFAULT 'FAILED',track INTEGER NOT NULL DEFAULT 1,report_floor INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(task_id,delivery_id))");
        d.execSQL("CREATE TABLE outbox(seq INTEGER PRIMARY KEY AUTOINCREMENT,event_id TEXT UNIQUE NOT NULL,kind TEXT NOT NULL,body TEXT NOT NULL,acked INTEGER NOT NULL DEFAULT 0,held INTEGER NOT NULL DEFAULT 0,review_code TEXT,source_version INTEGER)");
        d.execSQL("CREATE TABLE actions(action_id TEXT PRIMARY KEY,task_id TEXT NOT NULL,delivery_id TEXT NOT NULL,action TEXT NOT NULL,expected_version INTEGER NOT NULL,applied INTEGER NOT NULL DEFAULT 0)");
    }

    @Override public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        // Only upgrades from 1 or 2 to 3 are accepted; any other combination throws rather than
        // guessing a schema.
        if (oldVersion < 1 || oldVersion > 3 || newVersion != 3) {
            throw new IllegalStateException("INBOX_SCHEMA_UNSUPPORTED");
        }
        // The steps are cumulative: version 1 runs both blocks and version 2 runs only the second,
        // which ends at onCreate's columns. Existing rows get held 0 and report_floor 0, and
        // review_code and source_version are left NULL.
        if (oldVersion < 2) {
            d.execSQL("ALTER TABLE outbox ADD COLUMN held INTEGER NOT NULL DEFAULT 0");
            d.execSQL("ALTER TABLE outbox ADD COLUMN review_code TEXT");
        }
        if (oldVersion < 3) {
            d.execSQL("ALTER TABLE outbox ADD COLUMN source_version INTEGER");
            d.execSQL("ALTER TABLE deliveries ADD COLUMN report_floor INTEGER NOT NULL DEFAULT 0");
        }
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow makes a missing column fail loudly instead of reading index -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Maps the row the caller has already positioned the cursor on; report_floor is not read.
     */
    private static Record read(Cursor c) {
        Record r = new Record();
        r.taskId = text(c, "task_id");
        r.deliveryId = text(c, "delivery_id");
        r.requestHash = text(c, "request_hash");
        r.requestJson = text(c, "request_json");
        r.renderedTime = text(c, "rendered_time");
        r.localJobId = text(c, "local_job_id");
        r.errorCode = text(c, "error_code");
        r.errorStatus = text(c, "error_status");
        r.pixels = c.getBlob(c.getColumnIndexOrThrow("pixels"));
        r.png = c.getBlob(c.getColumnIndexOrThrow("png"));
        r.track = c.getInt(c.getColumnIndexOrThrow("track")) != 0;
        return r;
    }

    public synchronized Record find(String taskId, String deliveryId) {
        return find(getReadableDatabase(), taskId, deliveryId);
    }

    /**
     * Takes the database as an argument so that freeze and actionApplied can read inside their own
     * transaction. The primary key allows at most one match, and no match returns null.
     */
    private Record find(SQLiteDatabase d, String taskId, String deliveryId) {
        try (Cursor c = d.query("deliveries", null, "task_id=? AND delivery_id=?", new String[]{taskId, deliveryId}, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    /**
     * Inserts a delivery once. A repeat with the same hash returns the stored row and ignores the
     * other arguments, and a different hash throws. The lookup and the insert share one
     * transaction. A new row has null raster, job and error code, track 1, and error_status
     * 'FAILED' from the column default.
     */
    public synchronized Record freeze(String taskId, String deliveryId, String hash, String requestJson, String renderedTime) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            Record existing = find(d, taskId, deliveryId);
            if (existing != null) {
                // Throwing skips setTransactionSuccessful, so endTransaction rolls back.
                if (!hash.equals(existing.requestHash)) throw new IllegalStateException("DELIVERY_CONTENT_CONFLICT");
                d.setTransactionSuccessful();
                return existing;
            }
            ContentValues v = new ContentValues();
            v.put("task_id", taskId); v.put("delivery_id", deliveryId); v.put("request_hash", hash);
            v.put("request_json", requestJson); v.put("rendered_time", renderedTime);
            d.insertOrThrow("deliveries", null, v);
            Record created = find(d, taskId, deliveryId);
            d.setTransactionSuccessful();
            return created;
        } finally { d.endTransaction(); }
    }

    /**
     * Stores the raster at most once and needs a frozen delivery first. A repeat with identical
     * bytes returns the stored row, and any difference throws RASTER_ALREADY_FROZEN.
     */
    public synchronized Record saveRender(String taskId, String deliveryId, byte[] pixels, byte[] png) {
        Record r = find(taskId, deliveryId);
        if (r == null) throw new IllegalStateException("INTENT_NOT_FROZEN");
        if (r.pixels != null) {
            // A missing PNG is stored as an empty blob, so compare it the same way.
            byte[] storedPng = png == null ? new byte[0] : png;
            if (!Arrays.equals(r.pixels, pixels) || !Arrays.equals(r.png, storedPng)) throw new IllegalStateException("RASTER_ALREADY_FROZEN");
            return r;
        }
        // The raster must be exactly 80240 bytes. Validation runs only on the first save, because
        // repeats return earlier.
        if (pixels == null || pixels.length != 80240) throw new IllegalArgumentException("INVALID_RASTER");
        // Every pixel byte must be either 0 or 255.
        for (byte pixel : pixels) if (pixel != 0 && (pixel & 0xff) != 255) throw new IllegalArgumentException("RASTER_NOT_BINARY");
        ContentValues v = new ContentValues();
        // Cloning keeps later changes to the caller's arrays out of the stored values.
        v.put("pixels", pixels.clone());
        v.put("png", png == null ? new byte[0] : png.clone());
        // The pixels IS NULL guard turns the write into a no-op if a raster was stored after the
        // check. The final find returns whatever is stored either way.
        getWritableDatabase().update("deliveries", v, "task_id=? AND delivery_id=? AND pixels IS NULL", new String[]{taskId,deliveryId});
        return find(taskId, deliveryId);
    }

    /**
     * Binds one local job id per delivery. Repeating the same id rewrites the same value, and a
     * different id throws LOCAL_JOB_CONFLICT.
     */
    public synchronized void mapJob(String taskId, String deliveryId, String localJobId) {
        Record r = find(taskId, deliveryId);
        if (r == null) throw new IllegalStateException("INTENT_NOT_FROZEN");
        if (r.localJobId != null && !r.localJobId.equals(localJobId)) throw new IllegalStateException("LOCAL_JOB_CONFLICT");
        ContentValues v = new ContentValues(); v.put("local_job_id", localJobId);
        getWritableDatabase().update("deliveries", v, "task_id=? AND delivery_id=?", new String[]{taskId,deliveryId});
    }

    /**
     * Overwrites both error fields without checking that the delivery exists; an unknown pair
     * updates zero rows. actionApplied acts on a non-null code with status "UNKNOWN".
     */
    public synchronized void recordError(String taskId, String deliveryId, String code, String status) {
        ContentValues v = new ContentValues(); v.put("error_code", code); v.put("error_status", status);
        getWritableDatabase().update("deliveries", v, "task_id=? AND delivery_id=?", new String[]{taskId,deliveryId});
    }

    // Monotonic SQL maximum: the replay floor never moves backward.
    public synchronized void reportFloor(String taskId, String deliveryId, long floor) {
        // Limiting the floor to 0 through Long.MAX_VALUE - 1 keeps enqueueTaskReport's floor + 1
        // from overflowing. For example, with a stored 5, passing 3 keeps 5 and passing 9 sets 9.
        if (floor < 0 || floor == Long.MAX_VALUE) throw new IllegalArgumentException("INVALID_REPORT_FLOOR");
        getWritableDatabase().execSQL(
                "UPDATE deliveries SET report_floor=MAX(report_floor,?) WHERE task_id=? AND delivery_id=?",
                new Object[]{floor, taskId, deliveryId});
    }

    /**
     * Returns tracked deliveries in insertion order.
     */
    public synchronized List<Record> tracked() {
        List<Record> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("deliveries", null, "track=1", null, null, null, "rowid ASC")) {
            while (c.moveToNext()) out.add(read(c));
        }
        return out;
    }

    /**
     * Idempotent by event id: the same id with the same kind and body is a no-op, and any
     * difference throws EVENT_BODY_CONFLICT.
     */
    public synchronized void enqueueEvent(String eventId, String kind, String body) {
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            try (Cursor c = d.query("outbox", null, "event_id=?", new String[]{eventId}, null, null, null)) {
                if (c.moveToFirst()) {
                    if (!kind.equals(text(c, "kind")) || !body.equals(text(c, "body"))) throw new IllegalStateException("EVENT_BODY_CONFLICT");
                    d.setTransactionSuccessful(); return;
                }
            }
            ContentValues v = new ContentValues(); v.put("event_id",eventId); v.put("kind",kind); v.put("body",body);
            d.insertOrThrow("outbox", null, v); d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    // Reads the report floor and the latest report for this delivery, then queues a new
    // versioned report unless it matches the latest one; all in one transaction.
    public synchronized void enqueueTaskReport(Map<String, Object> draft, int sourceVersion) {
        // Works on a copy with event_id and local_state_version removed, so the caller's map is
        // untouched and the comparison sees only report content.
        Map<String, Object> report = new LinkedHashMap<>(draft);
        report.remove("event_id");
        report.remove("local_state_version");
        String taskId = (String) report.get("task_id"), deliveryId = (String) report.get("delivery_id");
        String prefix = taskId + ":" + deliveryId + ":";
        StringBuilder like = new StringBuilder();
        // Escapes LIKE wildcards so the ids match literally. For example, task "a_b" and delivery
        // "7" give the pattern a\_b:7:% .
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if (c == '%' || c == '_' || c == '\\') like.append('\\');
            like.append(c);
        }
        like.append('%');
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            // The version starts at the source version, at least 1, and then must exceed the
            // floor. For example, source 0 with floor 4 gives max(1, 5) = 5.
            long version = Math.max(1, sourceVersion);
            try (Cursor floor = d.query("deliveries", new String[]{"report_floor"},
                    "task_id=? AND delivery_id=?", new String[]{taskId, deliveryId}, null, null, null)) {
                if (floor.moveToFirst()) {
                    long remote = Long.parseLong(floor.getString(0));
                    version = Math.max(version, remote + 1);
                }
            }
            existing: {
                // Finds this delivery's latest report by highest seq, including acknowledged and
                // held rows.
                try (Cursor c = d.query("outbox", null,
                        "kind='report' AND event_id LIKE ? ESCAPE '\\'",
                        new String[]{like.toString()}, null, null, "seq DESC", "1")) {
                    if (c.moveToFirst()) {
                        Map<String, Object> stored = AgentJson.object(text(c, "body"));
                        Object oldVersion = stored.remove("local_state_version");
                        stored.remove("event_id");
                        if (!(oldVersion instanceof Number)) throw new IllegalStateException("CORRUPT_REPORT_HISTORY");
                        long oldGeneration = ((Number) oldVersion).longValue();
                        String storedSource = c.getString(c.getColumnIndexOrThrow("source_version"));
                        // The band is the source version stored with the latest report. For rows
                        // that lack one, it is 0 when the report has no local_job_id, and
                        // otherwise that report's version.
                        long oldBand = storedSource == null
                                ? (stored.get("local_job_id") == null ? 0 : oldGeneration)
                                : Long.parseLong(storedSource);
                        // Unchanged content is compared by stringified form and is not queued
                        // again. Changed content from a source older than the band throws.
                        // Otherwise the version passes the latest one: latest 6, band 3, source 4,
                        // floor 2 gives max(4, 3, 7) = 7.
                        if (!AgentJson.stringify(report).equals(AgentJson.stringify(stored))) {
                            if (sourceVersion < oldBand) throw new IllegalStateException("STALE_NATIVE_SNAPSHOT");
                            // Prevents oldGeneration + 1 from overflowing.
                            if (oldGeneration == Long.MAX_VALUE) throw new IllegalStateException("REPORT_VERSION_EXHAUSTED");
                            version = Math.max(version, oldGeneration + 1);
                        } else {
                            d.setTransactionSuccessful(); return;
                        }
                        break existing;
                    }
                }
            }
            String action = (String) report.get("resolution_action_id");
            // The event id is the prefix, version, status, and the action id or "state", for
            // example t1:d1:7:<status>:state.
            String eventId = prefix + version + ":" + report.get("status") + ":" + (action == null ? "state" : action);
            Map<String, Object> versioned = new LinkedHashMap<>(report);
            versioned.put("local_state_version", version);
            versioned.put("event_id", eventId);
            ContentValues v = new ContentValues(); v.put("event_id", eventId); v.put("kind", "report");
            v.put("body", AgentJson.stringify(versioned));
            // The raw sourceVersion is stored, not the computed version, so the next call's band
            // check compares source versions.
            v.put("source_version", sourceVersion);
            // A duplicate event_id violates UNIQUE, so this throws and the transaction rolls back.
            d.insertOrThrow("outbox", null, v);
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    /**
     * Returns the oldest rows first, with the limit clamped to 1..50, so 0 becomes 1 and 200
     * becomes 50. Acknowledged and held rows are excluded.
     */
    public synchronized List<Event> pendingEvents(int limit) {
        List<Event> out = new ArrayList<>();
        // Held rows are left out of the pending queue.
        try (Cursor c = getReadableDatabase().query("outbox", null,
                "acked=0 AND held=0", null, null, null, "seq ASC", String.valueOf(Math.max(1, Math.min(50, limit))))) {
            while (c.moveToNext()) {
                Event e = new Event();
                e.eventId = text(c, "event_id"); e.kind = text(c, "kind"); e.body = text(c, "body");
                out.add(e);
            }
        }
        return out;
    }
    /** Holds an unacknowledged event for review. */
    public synchronized void quarantineCapacityEvent(String eventId) {
        // Only unacknowledged rows are held; acknowledged or unknown ids update nothing.
        ContentValues v = new ContentValues(); v.put("held", 1);
        v.put("review_code", "LEGACY_CAPACITY_WAIT_NO_LOCAL_JOB");
        getWritableDatabase().update("outbox", v, "event_id=? AND acked=0", new String[]{eventId});
    }
    /** Held rows for review; pendingEvents never returns them. */
    public synchronized List<Event> quarantinedEvents(int limit) {
        List<Event> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("outbox", null, "held=1", null, null, null,
                "seq ASC", String.valueOf(Math.max(1, Math.min(50, limit))))) {
            while (c.moveToNext()) {
                Event e = new Event(); e.eventId = text(c, "event_id"); e.kind = text(c, "kind");
                e.body = text(c, "body"); e.reviewCode = text(c, "review_code"); out.add(e);
            }
        }
        return out;
    }
    /**
     * Repeating the call is harmless, and an unknown id updates nothing.
     */
    public synchronized void acknowledge(String eventId) {
        ContentValues v = new ContentValues(); v.put("acked", 1);
        getWritableDatabase().update("outbox", v, "event_id=?", new String[]{eventId});
    }
    /**
     * Removes the delivery from tracked() but keeps its row.
     */
    public synchronized void stopTracking(String taskId, String deliveryId) {
        ContentValues v = new ContentValues(); v.put("track", 0);
        getWritableDatabase().update("deliveries", v, "task_id=? AND delivery_id=?", new String[]{taskId,deliveryId});
    }

    /**
     * The first call inserts the action with applied 0. A repeat with matching task, delivery and
     * action returns the stored row, including the stored expectedVersion, and ignores the new
     * one. A mismatch throws ACTION_ID_CONFLICT.
     */
    public synchronized Action beginAction(String taskId, String deliveryId, String actionId, String action, int expectedVersion) {
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            try (Cursor c = d.query("actions", null, "action_id=?", new String[]{actionId}, null, null, null)) {
                if (c.moveToFirst()) {
                    if (!taskId.equals(text(c, "task_id")) || !deliveryId.equals(text(c, "delivery_id")) || !action.equals(text(c, "action"))) {
                        throw new IllegalStateException("ACTION_ID_CONFLICT");
                    }
                    Action existing = new Action(); existing.actionId = actionId; existing.action = action;
                    existing.expectedVersion = c.getInt(c.getColumnIndexOrThrow("expected_version"));
                    existing.applied = c.getInt(c.getColumnIndexOrThrow("applied")) != 0;
                    d.setTransactionSuccessful(); return existing;
                }
            }
            ContentValues v = new ContentValues(); v.put("task_id",taskId); v.put("delivery_id",deliveryId);
            v.put("action_id",actionId); v.put("action",action); v.put("expected_version",expectedVersion);
            d.insertOrThrow("actions", null, v);
            Action created = new Action(); created.actionId = actionId; created.action = action; created.expectedVersion = expectedVersion;
            d.setTransactionSuccessful(); return created;
        } finally { d.endTransaction(); }
    }

    /**
     * An unknown id throws ACTION_NOT_STARTED, and an already applied one returns at once. The
     * audit insert, the error clearing and the applied flag share one transaction, so either all
     * persist or none do.
     */
    public synchronized void actionApplied(String actionId) {
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            String taskId, deliveryId, action; int expected;
            try (Cursor c = d.query("actions", null, "action_id=?", new String[]{actionId}, null, null, null)) {
                if (!c.moveToFirst()) throw new IllegalStateException("ACTION_NOT_STARTED");
                if (c.getInt(c.getColumnIndexOrThrow("applied")) != 0) {
                    d.setTransactionSuccessful(); return;
                }
                taskId = text(c, "task_id"); deliveryId = text(c, "delivery_id");
                action = text(c, "action"); expected = c.getInt(c.getColumnIndexOrThrow("expected_version"));
            }
            Record r = find(d, taskId, deliveryId);
            if (r != null && r.errorCode != null && "UNKNOWN".equals(r.errorStatus)) {
                Map<String, Object> audit = new LinkedHashMap<>();
                audit.put("task_id", taskId); audit.put("delivery_id", deliveryId);
                audit.put("action_id", actionId); audit.put("action", action);
                audit.put("expected_version", expected); audit.put("error_code", r.errorCode);
                audit.put("error_status", r.errorStatus);
                // The audit id comes from the action id, and applying runs once per action. If the
                // id already exists, insertOrThrow throws and everything rolls back.
                ContentValues a = new ContentValues(); a.put("event_id", "resolution-audit:" + actionId);
                a.put("kind", "review"); a.put("body", AgentJson.stringify(audit)); a.put("held", 1);
                a.put("review_code", "OPERATOR_RESOLVED_AGENT_ERROR");
                d.insertOrThrow("outbox", null, a);
                // Only error_code is cleared and the status stays "UNKNOWN"; the null code keeps a
                // later action from auditing the same error again.
                ContentValues clear = new ContentValues(); clear.putNull("error_code");
                d.update("deliveries", clear, "task_id=? AND delivery_id=?", new String[]{taskId,deliveryId});
            }
            ContentValues v = new ContentValues(); v.put("applied", 1);
            d.update("actions", v, "action_id=?", new String[]{actionId});
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    public synchronized String latestAppliedAction(String taskId, String deliveryId) {
        // Takes the highest rowid, which follows the order of beginAction inserts rather than
        // apply order. Returns null when nothing is applied.
        try (Cursor c = getReadableDatabase().query("actions", new String[]{"action_id"}, "task_id=? AND delivery_id=? AND applied=1", new String[]{taskId,deliveryId}, null, null, "rowid DESC", "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public synchronized String appliedActionKind(String actionId) {
        // A null id returns null without a query, as does an unknown or unapplied id.
        if (actionId == null) return null;
        try (Cursor c = getReadableDatabase().query("actions", new String[]{"action"},
                "action_id=? AND applied=1", new String[]{actionId}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
