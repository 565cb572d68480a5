/*
 * Keeps a SQLite store of locally prepared print labels, leased label numbers and correction
 * history, and follows each label from draft through acceptance, print job and server
 * acknowledgement. prepare inserts a draft and claims the lowest free leased number, or builds a
 * device-local one. freeze stores packed pixels, accept marks the row ready, and enqueueAccepted
 * hands accepted rows to a JobStore and records the job id. correct applies revision-checked
 * edits, and pending, markSyncReview and acknowledge drive sync by comparing revision with
 * ack_revision. Leases arrive through importNumberReply, and unused numbers go back through
 * local_number_returns; the public methods other than the constructors lock on the store.
 */
package com.ixlebex.probe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * In local_labels the accepted column holds 0 for a draft, 1 for accepted and 2 for cancelled, as
 * display reads it. In local_numbers the used column holds 0 for free, 1 for claimed by a label
 * and 2 for queued for return to the lease issuer.
 */
public final class LocalLabelStore extends SQLiteOpenHelper {
    public LocalLabelStore(Context c) { this(c, "local_labels_v1.db"); }
    public LocalLabelStore(Context context, String name) {
        // The application context is passed so the helper holds no reference to the caller's own
        // context. Version 4 must match the last step handled in onUpgrade.
        super(context.getApplicationContext(), name, null, 4);
    }

    /**
     * Builds the version-4 schema in one go, so it has to stay identical to what onUpgrade
     * produces from any older file.
     */
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE local_meta(name TEXT PRIMARY KEY,value TEXT NOT NULL)");
        d.execSQL("CREATE TABLE local_number_leases(lease_id TEXT PRIMARY KEY,scope TEXT NOT NULL,start_value INTEGER NOT NULL,count_value INTEGER NOT NULL,width INTEGER NOT NULL)");
        // The primary key on (scope,value) lets a number exist once per scope. A plain insert of a
        // value that is already present fails, and only reclaimed values are written with INSERT
        // OR REPLACE.
        d.execSQL("CREATE TABLE local_numbers(scope TEXT NOT NULL,value INTEGER NOT NULL,width INTEGER NOT NULL,used INTEGER NOT NULL DEFAULT 0,lease_id TEXT,PRIMARY KEY(scope,value))");
        // revision starts at 1 and grows with each correction. ack_revision is the highest
        // revision the server has confirmed, so a row still needs sync while
        // ack_revision<revision.
        d.execSQL("CREATE TABLE local_labels(intent_id TEXT PRIMARY KEY,original_json TEXT NOT NULL,current_json TEXT NOT NULL,scope TEXT NOT NULL,pixels BLOB,accepted INTEGER NOT NULL DEFAULT 0,job_id TEXT,revision INTEGER NOT NULL DEFAULT 1,ack_revision INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,hospital_number TEXT,label_number TEXT,sync_review_revision INTEGER NOT NULL DEFAULT 0,number_retired INTEGER NOT NULL DEFAULT 0)");
        d.execSQL("CREATE TABLE local_corrections(edit_id TEXT PRIMARY KEY,intent_id TEXT NOT NULL,revision INTEGER NOT NULL,changes_json TEXT NOT NULL,reason TEXT NOT NULL,operator TEXT NOT NULL,created_at INTEGER NOT NULL,UNIQUE(intent_id,revision))");
        d.execSQL("CREATE INDEX local_labels_hospital ON local_labels(hospital_number)");
        d.execSQL("CREATE INDEX local_labels_number ON local_labels(label_number)");
        // Serves the pending, hasPending and reviewCount queries, which filter on accepted and
        // compare ack_revision with revision.
        d.execSQL("CREATE INDEX local_labels_pending ON local_labels(accepted,ack_revision,revision)");
        d.execSQL("CREATE TABLE local_number_returns(request_id TEXT PRIMARY KEY,lease_id TEXT NOT NULL,values_json TEXT NOT NULL,scope TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        // Files reporting a version below 1, or a target above 4, are refused. The blocks below
        // run in order, so a version-1 file passes through all three steps.
        if (oldVersion < 1 || newVersion > 4) throw new IllegalStateException("LOCAL_SCHEMA_UNSUPPORTED");
        if (oldVersion < 2) {
            d.execSQL("ALTER TABLE local_labels ADD COLUMN hospital_number TEXT");
            d.execSQL("ALTER TABLE local_labels ADD COLUMN label_number TEXT");
            // Backfills the new search columns for existing rows: hospital_number comes from
            // current_json and label_number from original_json. This makes the exact-match search
            // in recordsPage work on rows written before version 2.
            try (Cursor label = d.rawQuery("SELECT intent_id,current_json,original_json FROM local_labels", null)) {
                while (label.moveToNext()) d.execSQL("UPDATE local_labels SET hospital_number=?,label_number=? WHERE intent_id=?",
                        new Object[]{AgentJson.object(label.getString(1)).get("inpatient_number"), AgentJson.object(label.getString(2)).get("number"), label.getString(0)});
            }
            d.execSQL("CREATE INDEX local_labels_hospital ON local_labels(hospital_number)");
            d.execSQL("CREATE INDEX local_labels_number ON local_labels(label_number)");
        }
        if (oldVersion < 3) d.execSQL("ALTER TABLE local_labels ADD COLUMN sync_review_revision INTEGER NOT NULL DEFAULT 0");
        if (oldVersion < 4) {
            d.execSQL("ALTER TABLE local_labels ADD COLUMN number_retired INTEGER NOT NULL DEFAULT 0");
            d.execSQL("ALTER TABLE local_numbers ADD COLUMN lease_id TEXT");
            // Ties each existing number to the newest lease (highest rowid) whose range covers it.
            // A lease with start 10 and count 5 covers 10 to 14. A number no lease covers keeps a
            // NULL lease_id, so cancelDraft will not queue it for return.
            d.execSQL("UPDATE local_numbers SET lease_id=(SELECT l.lease_id FROM local_number_leases l WHERE l.scope=local_numbers.scope AND l.start_value<=local_numbers.value AND l.start_value+l.count_value>local_numbers.value ORDER BY l.rowid DESC LIMIT 1)");
            // IF NOT EXISTS keeps this step harmless if the table is already present.
            d.execSQL("CREATE TABLE IF NOT EXISTS local_number_returns(request_id TEXT PRIMARY KEY,lease_id TEXT NOT NULL,values_json TEXT NOT NULL,scope TEXT NOT NULL)");
        }
    }

    /**
     * Looks the column up by name and throws if the query did not select it, so callers must
     * include every column they read.
     */
    private static String text(Cursor c, String n) { return c.getString(c.getColumnIndexOrThrow(n)); }
    private static int integer(Cursor c, String n) { return c.getInt(c.getColumnIndexOrThrow(n)); }
    /**
     * Returns null when the key has never been written; callers use that to create first values.
     */
    private static String meta(SQLiteDatabase d,String n){try(Cursor c=d.rawQuery("SELECT value FROM local_meta WHERE name=?",new String[]{n})){return c.moveToFirst()?c.getString(0):null;}}
    /**
     * Upsert: an existing name has its value replaced.
     */
    private static void meta(SQLiteDatabase d,String n,String v){d.execSQL("INSERT OR REPLACE INTO local_meta(name,value) VALUES(?,?)",new Object[]{n,v});}

    /**
     * Only the four fixed codes pass, and the value comes back unchanged. A null code is rejected
     * too, since the list does not contain null.
     */
    public static String diagnosis(String v) {
        if (!Arrays.asList("HA", "TN", "PHN", "CH").contains(v)) throw new IllegalArgumentException("INVALID_DIAGNOSIS");
        return v;
    }

    /**
     * LabelPolicy.timestamp receives the current time alongside the raw value. The year and month
     * markers are then replaced by hyphens and the day marker plus space by T, giving an ISO-like
     * date-time text.
     */
    private static String iso(String raw) { return LabelPolicy.timestamp(raw, System.currentTimeMillis()).replace("年", "-").replace("月", "-").replace("日 ", "T"); }

    /**
     * Claiming a number and inserting the draft share one transaction. If the insert fails, the
     * number's used flag rolls back to 0.
     */
    public synchronized Map<String, Object> prepare(String patient, String diagnosis, String printedAt, String reprintOf, String scope) {
        patient = LabelPolicy.field(patient); diagnosis(diagnosis); printedAt = iso(printedAt);
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            String id = UUID.randomUUID().toString().replace("-", ""), number = null;
            // Takes the lowest free value in the scope, so leased numbers are consumed in
            // ascending order.
            try (Cursor c = d.rawQuery("SELECT value,width FROM local_numbers WHERE scope=? AND used=0 ORDER BY value LIMIT 1", new String[]{scope})) {
                if (c.moveToFirst()) {
                    int value = c.getInt(0), width = c.getInt(1);
                    // Zero-pads to the lease width: value 42 with width 5 gives "00042". A stored
                    // width below 1 is treated as 1.
                    number = String.format(Locale.ROOT, "%0" + Math.max(1, width) + "d", value);
                    d.execSQL("UPDATE local_numbers SET used=1 WHERE scope=? AND value=?", new Object[]{scope, value});
                }
            }
            // No leased number is free: build a device-local number from the node id and a counter
            if (number == null) {
                // The node id is the first 16 hex characters of a random UUID. It is stored in
                // local_meta on first use and reused after that.
                String node = meta(d,"node");
                if(node==null){node=UUID.randomUUID().toString().replace("-","").substring(0,16);meta(d,"node",node);}
                // The counter persists across calls. Math.addExact throws on long overflow rather
                // than wrapping.
                String raw=meta(d,"counter");long next=raw==null?1:Math.addExact(Long.parseLong(raw),1);
                // 2176782335 is 36^6−1, the largest six-digit base-36 value. When the counter
                // passes it, a fresh node id is drawn and the counter restarts at 1, so the suffix
                // stays at most six characters.
                if(next>2176782335L){node=UUID.randomUUID().toString().replace("-","").substring(0,16);meta(d,"node",node);next=1;}
                // The counter is written in upper-case base 36: counter 35 gives suffix "Z" and 36
                // gives "10". The leading L and the hyphen keep these numbers non-numeric, so
                // digit-only checks elsewhere skip them.
                meta(d,"counter",Long.toString(next));number="L"+node+"-"+Long.toString(next,36).toUpperCase(Locale.ROOT);
            }
            // The same map seeds both original_json and current_json; later corrections change
            // only current_json.
            Map<String, Object> original = new LinkedHashMap<>();
            original.put("number", number); original.put("inpatient_number", patient); original.put("diagnosis", diagnosis);
            original.put("printed_at", printedAt); original.put("reprint_of", reprintOf);
            ContentValues values = new ContentValues();
            values.put("intent_id", id); values.put("original_json", AgentJson.stringify(original)); values.put("current_json", AgentJson.stringify(original));
            values.put("scope", scope); values.put("hospital_number", patient); values.put("label_number", number); values.put("created_at", System.currentTimeMillis());
            d.insertOrThrow("local_labels", null, values); d.setTransactionSuccessful();
            // intent_id goes back to the caller only; it is not part of the stored JSON.
            Map<String, Object> result = new LinkedHashMap<>(original); result.put("intent_id", id); return result;
        } finally { d.endTransaction(); }
    }

    /**
     * Order matters here. The source is validated first. Then prepare makes the new draft with
     * reprint_of pointing at the source, any source profile is attached, and finally the source's
     * corrected values are replayed as the draft's first correction.
     */
    public synchronized Map<String, Object> prepareReprint(String sourceId, String patient, String diagnosis, String printedAt, String scope, JobStore store) {
        Map<String, Object> oldDetail = detail(sourceId, store); Map<?, ?> old = (Map<?, ?>) oldDetail.get("record"); Map<?, ?> sourceProfile = (Map<?, ?>) oldDetail.get("original");
        // The patient must equal the source's current inpatient_number, which includes earlier
        // corrections.
        if (!Objects.equals(patient, old.get("inpatient_number"))) throw new IllegalArgumentException("PATIENT_CHANGED");
        try (Cursor source = getReadableDatabase().rawQuery("SELECT scope FROM local_labels WHERE intent_id=?", new String[]{sourceId})) {
            if (!source.moveToFirst()) throw new IllegalArgumentException("NOT_FOUND");
            // A source with an empty scope, which bindUnassignedScope has not yet claimed, may be
            // reprinted into any scope; otherwise the scopes must match.
            if (!source.getString(0).isEmpty() && !source.getString(0).equals(scope)) throw new IllegalStateException("SOURCE_SCOPE_CHANGED");
        }
        // prepare locks the same monitor, which Java allows because the lock is re-entrant.
        Map<String, Object> prepared = prepare(patient, diagnosis, printedAt, sourceId, scope); String id = (String) prepared.get("intent_id");
        // The profile is copied only when the source record carries a string profile_ref and its
        // original patient matches. Setting label to the source diagnosis lets attachProfile copy
        // laterality, duration and pain_site only when the new diagnosis equals the source's.
        if (old.get("profile_ref") instanceof String && Objects.equals(patient, sourceProfile.get("inpatient_number"))) {
            Map<String, Object> profile = new LinkedHashMap<>((Map<String, Object>) sourceProfile); profile.put("label", sourceProfile.get("diagnosis")); attachProfile(id, profile);
        }
        Map<?, ?> cur = (Map<?, ?>) detail(id, store).get("record");
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String key : Arrays.asList("age", "laterality", "duration", "pain_site")) {
            // Age is always inherited. The other three fields are inherited only when the
            // diagnosis is unchanged, and otherwise the target is blank. For example, a source
            // with HA and laterality "L" reprinted as TN aims for "", not "L".
            Object inherited = key.equals("age") || Objects.equals(diagnosis, old.get("diagnosis")) ? old.get(key) : "";
            String oldValue = inherited == null ? "" : String.valueOf(inherited);
            String currentValue = cur.get(key) == null ? "" : String.valueOf(cur.get(key));
            // Only fields whose inherited text differs from the new draft are recorded, with null
            // treated as "".
            if (!oldValue.equals(currentValue)) changes.put(key, oldValue);
        }
        // A new draft is always at revision 1, so expected is 1. The fixed reason and operator
        // texts mark the edit as inherited, and the 32-character hex id satisfies correct's
        // edit-id pattern.
        if (!changes.isEmpty()) correct(id, 1, changes, "继承关联记录的已更正摘要", "关联重打", UUID.randomUUID().toString().replace("-", ""));
        return prepared;
    }

    /**
     * Manual import path with no reclaimed values.
     */
    public void importNumbers(String lease,int start,int count,int width,String scope){synchronized(this){importNumbers(lease,start,count,width,scope,Collections.emptySet());}}
    private void importNumbers(String lease,int start,int count,int width,String scope,Set<Integer> reclaimed){
        // A lease needs a non-empty id, 1 to 100 numbers and a width of 1 to 9, and its last value
        // may not exceed nine digits. The long cast stops start+count from overflowing int.
        if(lease==null||lease.isEmpty()||start<1||count<1||count>100||width<1||width>9||(long)start+count-1>999999999L)throw new IllegalArgumentException("INVALID_LEASE");
        SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{
            // Replaying a known lease with identical parameters commits nothing new and returns,
            // so a repeated server reply is harmless. Any differing parameter raises
            // LEASE_CONFLICT instead.
            try(Cursor c=d.rawQuery("SELECT * FROM local_number_leases WHERE lease_id=?",new String[]{lease})){if(c.moveToFirst()){if(!scope.equals(text(c,"scope"))||start!=integer(c,"start_value")||count!=integer(c,"count_value")||width!=integer(c,"width"))throw new IllegalStateException("LEASE_CONFLICT");d.setTransactionSuccessful();return;}}
            // Each reclaimed value retires labels in the scope whose all-digit label_number has
            // that value; GLOB '*[^0-9]*' matches any non-digit, so device-local L numbers are
            // never touched. The number is then reset to free under the new lease. Non-reclaimed
            // values use a plain INSERT, so an existing value aborts the whole import.
            d.execSQL("INSERT INTO local_number_leases VALUES(?,?,?,?,?)",new Object[]{lease,scope,start,count,width});for(int value=start;value<start+count;value++){if(reclaimed.contains(value)){d.execSQL("UPDATE local_labels SET number_retired=1 WHERE scope=? AND label_number NOT GLOB '*[^0-9]*' AND CAST(label_number AS INTEGER)=?",new Object[]{scope,value});d.execSQL("INSERT OR REPLACE INTO local_numbers(scope,value,width,used,lease_id) VALUES(?,?,?,0,?)",new Object[]{scope,value,width,lease});}else d.execSQL("INSERT INTO local_numbers(scope,value,width,lease_id) VALUES(?,?,?,?)",new Object[]{scope,value,width,lease});}
            // A successful import rotates the scope's lease request id, so the next leaseRequest
            // asks for a new lease.
            meta(d,"lease_request:"+scope,UUID.randomUUID().toString().replace("-",""));d.setTransactionSuccessful();
        }finally{d.endTransaction();}
    }
    /**
     * reclaimed_values is optional. When present it must be a list of at most 100 numbers, each
     * inside the lease range; start 100 with count 10 accepts 100 to 109. Duplicates collapse in
     * the set.
     */
    public void importNumberReply(Map<String,Object> message,String scope){synchronized(this){String lease=(String)message.get("lease_id");int start=((Number)message.get("start")).intValue(),count=((Number)message.get("count")).intValue(),width=((Number)message.get("width")).intValue();Set<Integer> reclaimed=new HashSet<>();Object values=message.get("reclaimed_values");if(values!=null){if(!(values instanceof List)||((List<?>)values).size()>100)throw new IllegalArgumentException("INVALID_LEASE");for(Object value:(List<?>)values){if(!(value instanceof Number))throw new IllegalArgumentException("INVALID_LEASE");int item=((Number)value).intValue();if(item<start||item>=start+count)throw new IllegalArgumentException("INVALID_LEASE");reclaimed.add(item);}}importNumbers(lease,start,count,width,scope,reclaimed);}}
    /**
     * Writes one return request listing all values as JSON, then marks them used=2 so prepare and
     * availableNumbers stop offering them. An empty list writes nothing.
     */
    private void queueNumberReturn(SQLiteDatabase d,String lease,List<Integer> values,String scope){if(values.isEmpty())return;d.execSQL("INSERT INTO local_number_returns VALUES(?,?,?,?)",new Object[]{UUID.randomUUID().toString().replace("-",""),lease,AgentJson.stringify(values),scope});for(int value:values)d.execSQL("UPDATE local_numbers SET used=2 WHERE scope=? AND value=?",new Object[]{scope,value});}
    /**
     * For each lease of the scope holding more than one number, gathers the still-free numbers
     * tied to that lease and queues them as one return per lease. Single-number leases are
     * skipped. Everything commits together.
     */
    public synchronized void queueUnusedLegacyNumbers(String scope){SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{try(Cursor leases=d.rawQuery("SELECT * FROM local_number_leases WHERE scope=? AND count_value>1",new String[]{scope})){while(leases.moveToNext()){int start=integer(leases,"start_value"),count=integer(leases,"count_value");List<Integer> values=new ArrayList<>();try(Cursor free=d.rawQuery("SELECT value FROM local_numbers WHERE scope=? AND used=0 AND value>=? AND value<? AND lease_id=?",new String[]{scope,String.valueOf(start),String.valueOf(start+count),text(leases,"lease_id")})){while(free.moveToNext())values.add(free.getInt(0));}queueNumberReturn(d,text(leases,"lease_id"),values,scope);}}d.setTransactionSuccessful();}finally{d.endTransaction();}}
    /**
     * Returns queued requests oldest first, with values parsed back from JSON.
     */
    public synchronized List<Map<String,Object>> numberReturns(String scope){List<Map<String,Object>>r=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM local_number_returns WHERE scope=? ORDER BY rowid",new String[]{scope})){while(c.moveToNext()){Map<String,Object>m=new LinkedHashMap<>();m.put("request_id",text(c,"request_id"));m.put("lease_id",text(c,"lease_id"));m.put("values",AgentJson.parse(text(c,"values_json")));r.add(m);}}return r;}
    /**
     * Called once the server confirms a return; an unknown id deletes nothing.
     */
    public synchronized void acknowledgeNumberReturn(String id){getWritableDatabase().delete("local_number_returns","request_id=?",new String[]{id});}

    /**
     * Only a draft without a job is cancelled; anything else returns silently with nothing
     * written. A numeric label number of 1 to 9 digits that belongs to a lease goes back to the
     * return queue, so "00042" queues 42. Device-local numbers are only cancelled.
     */
    public synchronized void cancelDraft(String id){SQLiteDatabase d=getWritableDatabase();d.beginTransaction();try{try(Cursor c=d.rawQuery("SELECT * FROM local_labels WHERE intent_id=?",new String[]{id})){if(!c.moveToFirst()||integer(c,"accepted")!=0||text(c,"job_id")!=null)return;ContentValues v=new ContentValues();v.put("accepted",2);d.update("local_labels",v,"intent_id=?",new String[]{id});String raw=text(c,"label_number"),scope=text(c,"scope");if(raw!=null&&raw.matches("[0-9]{1,9}")){int value=Integer.parseInt(raw);try(Cursor lease=d.rawQuery("SELECT lease_id FROM local_numbers WHERE scope=? AND value=? AND lease_id IS NOT NULL",new String[]{scope,String.valueOf(value)})){if(lease.moveToFirst())queueNumberReturn(d,lease.getString(0),Collections.singletonList(value),scope);}}}d.setTransactionSuccessful();}finally{d.endTransaction();}}
    /**
     * The id stays the same until importNumbers replaces it, so retried requests for one scope
     * carry the same id.
     */
    public synchronized String leaseRequest(String scope){SQLiteDatabase d=getWritableDatabase();String key="lease_request:"+scope,value=meta(d,key);if(value==null){value=UUID.randomUUID().toString().replace("-","");meta(d,key,value);}return value;}
    /**
     * Counts only free numbers; claimed and queued-for-return ones are excluded.
     */
    public synchronized int availableNumbers(String scope){try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM local_numbers WHERE scope=? AND used=0",new String[]{scope})){c.moveToFirst();return c.getInt(0);}}

    /**
     * LabelPolicy.pack checks the bytes first. The first call on a draft stores a copy. Repeating
     * the same bytes is a no-op, different bytes raise FROZEN_CONTENT_CONFLICT, and an accepted
     * row without pixels cannot gain them.
     */
    public synchronized void freeze(String id, byte[] packed) {
        LabelPolicy.pack(packed); SQLiteDatabase d = getWritableDatabase();
        try (Cursor c = d.rawQuery("SELECT pixels,accepted FROM local_labels WHERE intent_id=?", new String[]{id})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("NOT_FOUND");
            byte[] old = c.getBlob(0); if (old != null) { if (Arrays.equals(old, packed)) return; throw new IllegalStateException("FROZEN_CONTENT_CONFLICT"); }
            if (c.getInt(1) != 0) throw new IllegalStateException("ALREADY_ACCEPTED");
        }
        // A clone is stored, so later changes to the caller's array do not reach the database. The
        // accepted=0 condition repeats the draft check in the update itself.
        ContentValues v = new ContentValues(); v.put("pixels", packed.clone());
        d.update("local_labels", v, "intent_id=? AND accepted=0", new String[]{id});
    }

    /**
     * Returns null for a row that has not been frozen yet.
     */
    public synchronized byte[] pixels(String id){try(Cursor c=getReadableDatabase().rawQuery("SELECT pixels FROM local_labels WHERE intent_id=?",new String[]{id})){if(!c.moveToFirst())throw new IllegalArgumentException("NOT_FOUND");return c.getBlob(0);}}

    /**
     * Works only on drafts; a missing row raises the same ALREADY_ACCEPTED error. The profile's
     * patient must equal the original one. Profile keys are merged into original_json, and
     * current_json is then set to that same merged map.
     */
    public synchronized void attachProfile(String id, Map<String, Object> profile) {
        SQLiteDatabase d = getWritableDatabase();
        try (Cursor c = d.rawQuery("SELECT * FROM local_labels WHERE intent_id=?", new String[]{id})) {
            if (!c.moveToFirst() || integer(c, "accepted") != 0) throw new IllegalStateException("ALREADY_ACCEPTED");
            Map<String, Object> original = AgentJson.object(text(c, "original_json"));
            if (!Objects.equals(original.get("inpatient_number"), profile.get("inpatient_number"))) throw new IllegalArgumentException("PATIENT_CHANGED");
            for (String key : Arrays.asList("profile_ref", "age", "source_diagnosis", "source_revision", "source_updated_at", "admission_date", "admission_label")) if (profile.containsKey(key)) original.put(key, profile.get(key));
            // Diagnosis-specific fields are copied only when the profile's label equals the
            // label's diagnosis.
            if (Objects.equals(original.get("diagnosis"), profile.get("label"))) for (String key : Arrays.asList("laterality", "duration", "pain_site")) if (profile.containsKey(key)) original.put(key, profile.get(key));
            ContentValues v = new ContentValues(); v.put("original_json", AgentJson.stringify(original)); v.put("current_json", AgentJson.stringify(original));
            d.update("local_labels", v, "intent_id=? AND accepted=0", new String[]{id});
        }
    }

    /**
     * Acceptance needs frozen pixels and fails for a cancelled row or one whose current record is
     * voided. It does not check the current accepted value, so accepting twice leaves 1.
     */
    public synchronized void accept(String id) {
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            try (Cursor c = d.rawQuery("SELECT * FROM local_labels WHERE intent_id=?", new String[]{id})) {
                if (!c.moveToFirst() || c.getBlob(c.getColumnIndexOrThrow("pixels")) == null) throw new IllegalStateException("PREVIEW_REQUIRED");
                if (integer(c, "accepted") == 2 || Boolean.TRUE.equals(AgentJson.object(text(c, "current_json")).get("voided"))) throw new IllegalStateException("CANCELLED");
            }
            ContentValues v = new ContentValues(); v.put("accepted", 1); d.update("local_labels", v, "intent_id=?", new String[]{id});
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    /**
     * Without a job the row is simply marked cancelled. A QUEUED job is cancelled through JobStore
     * using its stateVersion, and a changed version raises JOB_CHANGED. Preparing, running or
     * unknown jobs need a print result first, and other statuses leave the row as it is.
     */
    public synchronized void cancelUnsent(String id, JobStore jobs) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM local_labels WHERE intent_id=?", new String[]{id})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("NOT_FOUND");
            String job = text(c, "job_id"); if (job == null) { ContentValues v=new ContentValues(); v.put("accepted",2); getWritableDatabase().update("local_labels",v,"intent_id=?",new String[]{id}); return; }
            JobStore.Job j = jobs.getJob(job); if (j == null) throw new IllegalStateException("JOB_MISSING");
            if ("QUEUED".equals(j.status)) { if (!jobs.cancelQueued(job, j.stateVersion).ok) throw new IllegalStateException("JOB_CHANGED"); }
            else if (Arrays.asList("PREPARING", "RUNNING", "UNKNOWN").contains(j.status)) throw new IllegalStateException("PRINT_RESULT_REQUIRED");
        }
    }

    /**
     * True while some accepted row still waits for enqueueAccepted to create its job.
     */
    public synchronized boolean hasUnmappedAccepted(){try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM local_labels WHERE accepted=1 AND job_id IS NULL",null)){c.moveToFirst();return c.getInt(0)>0;}}

    /**
     * An accepted, unacknowledged row counts as pending unless its job ended as FAILED, CANCELLED
     * or CLOSED_UNKNOWN. SUCCEEDED rows stay pending until acknowledge catches up.
     */
    public synchronized boolean hasPending(JobStore jobs) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT job_id FROM local_labels WHERE accepted=1 AND ack_revision<revision", null)) {
            while (c.moveToNext()) {
                String job = c.getString(0); JobStore.Job j = job==null?null:jobs.getJob(job);
                if (j == null || !Arrays.asList("FAILED", "CANCELLED", "CLOSED_UNKNOWN").contains(j.status)) return true;
            }
        }
        return false;
    }

    /**
     * Takes at most 100 accepted rows without a job, oldest first. The "local:" key built from the
     * intent id names each job. job_id is written only while still null, so an earlier assignment
     * is never overwritten.
     */
    public synchronized void enqueueAccepted(JobStore jobs) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT intent_id,pixels FROM local_labels WHERE accepted=1 AND job_id IS NULL ORDER BY created_at LIMIT 100", null)) {
            while (c.moveToNext()) {
                String intent = c.getString(0);
                JobStore.CreateResult result = jobs.createJob("local:" + intent, c.getBlob(1), Protocol.CAPTURED_PAGE_WIDTH, Protocol.CAPTURED_PAGE_HEIGHT, 3, 1, "m2h-captured-v1");
                if (result.accepted) { ContentValues v=new ContentValues(); v.put("job_id",result.job.jobId); getWritableDatabase().update("local_labels",v,"intent_id=? AND job_id IS NULL",new String[]{intent}); }
            }
        }
    }

    /**
     * Merges current_json with row state. Status comes from the job when there is one; otherwise
     * accepted 2 shows CANCELLED, 1 shows LOCAL_WAITING and 0 shows DRAFT. completed_at stays null
     * until the job has a finish time.
     */
    private Map<String, Object> display(Cursor c, JobStore jobs) {
        Map<String, Object> record = AgentJson.object(text(c, "current_json")); String id = text(c, "intent_id"), jobId = text(c, "job_id");
        JobStore.Job job = jobId == null ? null : jobs.getJob(jobId);
        record.put("number_retired",integer(c,"number_retired")!=0);
        record.put("sync_needs_review",integer(c,"sync_review_revision")>0);
        record.put("intent_id", id); record.put("revision", integer(c, "revision")); record.put("ack_revision", integer(c, "ack_revision")); record.put("job_id", jobId);
        record.put("status", job != null ? job.status : integer(c, "accepted") == 2 ? "CANCELLED" : integer(c, "accepted") != 0 ? "LOCAL_WAITING" : "DRAFT");
        record.put("completed_at", job != null && job.finishedAt > 0 ? job.finishedAt : null); return record;
    }

    /**
     * First page, newest first, with no search.
     */
    public List<Map<String, Object>> records(JobStore jobs, int limit) { synchronized(this){return (List)recordsPage(jobs,"",0,limit).get("records");} }
    /**
     * Keyset paging on rowid, descending. The query is trimmed and capped at 64 characters, and
     * the page is clamped to 1–200. One extra row is fetched to detect more: with limit 2 and rows
     * 9, 8, 7 it returns 9 and 8 with next_before 8, and the next call reads rowid<8. Search is an
     * exact match on hospital_number or label_number.
     */
    public synchronized Map<String,Object>recordsPage(JobStore jobs,String search,long before,int limit){String query=search==null?"":search.trim();if(query.length()>64)throw new IllegalArgumentException("INVALID_QUERY");int page=Math.max(1,Math.min(200,limit));String where="1=1";List<String>args=new ArrayList<>();if(before>0){where+=" AND rowid<?";args.add(Long.toString(before));}if(!query.isEmpty()){where+=" AND (hospital_number=? OR label_number=?)";args.add(query);args.add(query);}args.add(Integer.toString(page+1));List<Map<String,Object>>rows=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT rowid AS sequence,intent_id,current_json,original_json,accepted,job_id,revision,ack_revision,sync_review_revision,number_retired,created_at FROM local_labels WHERE "+where+" ORDER BY rowid DESC LIMIT ?",args.toArray(new String[0]))){while(c.moveToNext()){Map<String,Object>row=display(c,jobs);row.put("sequence",c.getLong(c.getColumnIndexOrThrow("sequence")));rows.add(row);}}Long next=rows.size()>page?((Number)rows.get(page-1).get("sequence")).longValue():null;Map<String,Object>result=new LinkedHashMap<>();result.put("records",new ArrayList<>(rows.subList(0,Math.min(page,rows.size()))));result.put("next_before",next);return result;}
    /**
     * expected_revision is the stored revision minus one, so each history item mirrors the
     * expected argument originally passed to correct.
     */
    public synchronized Map<String, Object> detail(String id, JobStore jobs) {
        Map<String, Object> result = new LinkedHashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM local_labels WHERE intent_id=?", new String[]{id})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("NOT_FOUND"); result.put("record", display(c, jobs)); result.put("original", AgentJson.object(text(c, "original_json")));
        }
        List<Map<String, Object>> history = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM local_corrections WHERE intent_id=? ORDER BY revision", new String[]{id})) {
            while (c.moveToNext()) { Map<String, Object> item = new LinkedHashMap<>(); item.put("edit_id", text(c, "edit_id")); item.put("expected_revision", integer(c, "revision") - 1); item.put("changes", AgentJson.object(text(c, "changes_json"))); item.put("reason", text(c, "reason")); item.put("operator", text(c, "operator")); item.put("at", c.getLong(c.getColumnIndexOrThrow("created_at"))); history.add(item); }
        }
        result.put("history", history); return result;
    }

    /**
     * Validates the edit, treats a repeated editId as a replay, checks the revision, merges the
     * changes, then bumps revision and logs the edit. All of it happens in one transaction.
     */
    public synchronized void correct(String id, int expected, Map<String, Object> changes, String reason, String operator, String editId) {
        reason = LabelPolicy.field(reason); operator = LabelPolicy.field(operator);
        // Edit ids are 8 to 80 letters, digits, underscores or hyphens; empty or null changes are
        // rejected.
        if (editId == null || !editId.matches("[A-Za-z0-9_-]{8,80}") || changes == null || changes.isEmpty()) throw new IllegalArgumentException("INVALID_EDIT");
        for (String key : changes.keySet()) {
            if (!Arrays.asList("inpatient_number", "diagnosis", "age", "laterality", "duration", "pain_site", "voided").contains(key)) throw new IllegalArgumentException("INVALID_EDIT");
            Object value = changes.get(key);
            if (key.equals("voided")) { if (!(value instanceof Boolean)) throw new IllegalArgumentException("INVALID_EDIT"); continue; }
            // An empty string is allowed and clears the field; non-empty text must pass
            // LabelPolicy.field.
            if (!(value instanceof String)) throw new IllegalArgumentException("INVALID_EDIT"); String text=(String)value; if (!text.isEmpty()) LabelPolicy.field(text);
            // A diagnosis must be one of the fixed codes, and the patient number may not be blank.
            if (key.equals("diagnosis")) diagnosis(text); if (key.equals("inpatient_number") && text.trim().isEmpty()) throw new IllegalArgumentException("INVALID_EDIT");
        }
        SQLiteDatabase d = getWritableDatabase(); d.beginTransaction();
        try {
            try (Cursor existing = d.rawQuery("SELECT * FROM local_corrections WHERE edit_id=?", new String[]{editId})) {
                if (existing.moveToFirst()) {
                    // A replay must match the intent, reason, operator and resulting revision.
                    // changes is compared as JSON text, so key order matters. A match commits
                    // nothing new and returns.
                    if (!id.equals(text(existing, "intent_id")) || !AgentJson.stringify(changes).equals(text(existing, "changes_json")) || !reason.equals(text(existing, "reason")) || !operator.equals(text(existing, "operator")) || expected + 1 != integer(existing, "revision")) throw new IllegalStateException("EDIT_CONFLICT");
                    d.setTransactionSuccessful(); return;
                }
            }
            try (Cursor c = d.rawQuery("SELECT * FROM local_labels WHERE intent_id=?", new String[]{id})) {
                // Optimistic check: expected must equal the stored revision, so a row at revision
                // 1 accepts expected 1 and moves to 2.
                if (!c.moveToFirst()) throw new IllegalArgumentException("NOT_FOUND"); if (integer(c, "revision") != expected) throw new IllegalStateException("EDIT_CONFLICT");
                Map<String, Object> next = AgentJson.object(text(c, "current_json"));
                // A new patient drops every profile-derived field; otherwise a new diagnosis drops
                // the three diagnosis-specific ones. putAll runs afterwards, so values supplied in
                // the same edit survive.
                if (changes.containsKey("inpatient_number") && !changes.get("inpatient_number").equals(next.get("inpatient_number"))) for (String key : Arrays.asList("age", "laterality", "duration", "pain_site", "profile_ref", "source_diagnosis", "source_revision", "source_updated_at", "admission_date", "admission_label")) next.remove(key);
                else if (changes.containsKey("diagnosis") && !changes.get("diagnosis").equals(next.get("diagnosis"))) for (String key : Arrays.asList("laterality", "duration", "pain_site")) next.remove(key);
                // hospital_number is refreshed for search, while label_number is left as issued.
                next.putAll(changes); ContentValues v = new ContentValues(); v.put("current_json", AgentJson.stringify(next)); v.put("revision", expected + 1); v.put("hospital_number", String.valueOf(next.get("inpatient_number")));
                d.update("local_labels", v, "intent_id=?", new String[]{id});
                d.execSQL("INSERT INTO local_corrections VALUES(?,?,?,?,?,?,?)", new Object[]{editId, id, expected + 1, AgentJson.stringify(changes), reason, operator, System.currentTimeMillis()});
            }
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    /**
     * Claims every row with an empty scope for the given scope.
     */
    public synchronized void bindUnassignedScope(String scope){ContentValues v=new ContentValues();v.put("scope",scope);getWritableDatabase().update("local_labels",v,"scope=''",null);}

    /**
     * Sync batch: accepted rows of the scope not yet acknowledged and not under review, whose job
     * SUCCEEDED. Oldest come first, capped at 20. A manual job result marks confirmation as
     * operator, anything else as device.
     */
    public synchronized List<Map<String, Object>> pending(JobStore jobs, String scope) {
        List<Map<String, Object>> result = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM local_labels WHERE scope=? AND accepted=1 AND ack_revision<revision AND sync_review_revision=0 ORDER BY created_at", new String[]{scope})) {
            while (c.moveToNext()) {
                String jobId = text(c, "job_id"); JobStore.Job job = jobId == null ? null : jobs.getJob(jobId);
                if (job == null || !"SUCCEEDED".equals(job.status)) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                String id = text(c, "intent_id"); item.put("intent_id", id); item.put("original", AgentJson.object(text(c, "original_json"))); item.put("revision", integer(c, "revision")); item.put("completed_at", job.finishedAt); item.put("confirmation", "manual".equals(job.resultSource) ? "operator" : "device"); item.put("history", detail(id, jobs).get("history"));
                result.add(item); if (result.size() >= 20) break;
            }
        }
        return result;
    }

    /**
     * Parks a row for review only while its ack_revision is below the given revision; pending then
     * skips it and reviewCount counts it.
     */
    public synchronized void markSyncReview(String id,int revision){getWritableDatabase().execSQL("UPDATE local_labels SET sync_review_revision=? WHERE intent_id=? AND ack_revision<?",new Object[]{revision,id,revision});}
    /**
     * Clears the review so pending offers the row again.
     */
    public synchronized void retrySync(String id){getWritableDatabase().execSQL("UPDATE local_labels SET sync_review_revision=0 WHERE intent_id=?",new Object[]{id});}
    public synchronized int reviewCount(String scope){try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM local_labels WHERE scope=? AND accepted=1 AND ack_revision<revision AND sync_review_revision>0",new String[]{scope})){c.moveToFirst();return c.getInt(0);}}
    /**
     * ack_revision never decreases because of MAX. A review is cleared only when its revision is
     * at or below the acknowledged one. An acknowledgement above the row's revision is ignored,
     * and acknowledging 2 on a revision-3 row still leaves it pending.
     */
    public synchronized void acknowledge(String id, int revision) {
        getWritableDatabase().execSQL("UPDATE local_labels SET ack_revision=MAX(ack_revision,?),sync_review_revision=CASE WHEN sync_review_revision<=? THEN 0 ELSE sync_review_revision END WHERE intent_id=? AND revision>=?", new Object[]{revision,revision,id,revision});
    }
}
