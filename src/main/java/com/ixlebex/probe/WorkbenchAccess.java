package com.ixlebex.probe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cloud workbench's saved logins and recovery marks, kept per workbench origin in the app's
 * private preferences. One revision covers all saved logins and changes with each of their
 * writes; recovery marks leave it alone.
 */
public final class WorkbenchAccess {
    /**
     * Renaming the file or a key prefix orphans every saved login and recovery mark.
     */
    private static final String PREFS = "workbench_access_v1";
    private static final String LOGIN = "login:";
    private static final String RECOVERY = "recovery:";

    private WorkbenchAccess() {}
    private static SharedPreferences prefs(Context c) { return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    // commit() is synchronous, so a failed write surfaces as an exception.
    private static void commit(SharedPreferences.Editor edit) {
        if (!edit.commit()) throw new IllegalStateException("WORKBENCH_ACCESS_NOT_SAVED");
    }

    /** Stays "initial" until the first change to a saved login; each change writes a fresh UUID. */
    public static String revision(Context c) { return prefs(c).getString("revision", "initial"); }

    public static String load(Context c, String origin) { return prefs(c).getString(LOGIN + WorkbenchSecurity.origin(origin), null); }

    private static void requireRevision(Context c, String revision) {
        if (!revision(c).equals(revision)) throw new IllegalStateException("WORKBENCH_ACCESS_CHANGED");
    }

    public static synchronized void saveIfRevision(Context c, String origin, String token, String revision) {
        String key = LOGIN + WorkbenchSecurity.origin(origin);
        WorkbenchSecurity.token(token);
        requireRevision(c, revision);
        commit(prefs(c).edit().putString(key, token).putString("revision", UUID.randomUUID().toString()));
    }

    public static synchronized void forgetIfRevision(Context c, String origin, String revision) {
        String key = LOGIN + WorkbenchSecurity.origin(origin);
        requireRevision(c, revision);
        commit(prefs(c).edit().remove(key).putString("revision", UUID.randomUUID().toString()));
    }

    /** Removes every saved login; recovery marks stay. */
    public static synchronized void forgetAll(Context c) {
        SharedPreferences.Editor edit = prefs(c).edit();
        for (String key : prefs(c).getAll().keySet()) if (key.startsWith(LOGIN)) edit.remove(key);
        commit(edit.putString("revision", UUID.randomUUID().toString()));
    }

    /** Null when no mark is saved; a stored mark that no longer reads back as one throws. */
    public static Map<String, Object> recovery(Context c, String origin) {
        String raw = prefs(c).getString(RECOVERY + WorkbenchSecurity.origin(origin), null);
        return raw == null ? null : new LinkedHashMap<>(WorkbenchSecurity.recovery(AgentJson.object(raw)));
    }

    public static synchronized void saveRecovery(Context c, String origin, Object value) {
        Map<String, String> mark = WorkbenchSecurity.recovery(value);
        // A null mark removes the key, as putString with null does.
        commit(prefs(c).edit().putString(RECOVERY + WorkbenchSecurity.origin(origin),
                mark == null ? null : AgentJson.stringify(mark)));
    }

    /** Clears the mark when it equals expected; a different or damaged mark stays and throws. */
    public static synchronized void clearRecovery(Context c, String origin, Object expected) {
        Map<String, String> mark = WorkbenchSecurity.recovery(expected);
        Map<String, Object> current = recovery(c, origin);
        if (current != null && !current.equals(mark)) throw new IllegalStateException("RECOVERY_CHANGED");
        commit(prefs(c).edit().remove(RECOVERY + WorkbenchSecurity.origin(origin)));
    }

    /** True when any origin holds a recovery mark, readable or damaged. */
    public static boolean hasAnyPending(Context c) {
        for (String key : prefs(c).getAll().keySet()) if (key.startsWith(RECOVERY)) return true;
        return false;
    }

    /** An unusable URL has nothing saved. */
    public static boolean hasSaved(Context c, String url) {
        try { return load(c, url) != null; }
        catch (IllegalArgumentException invalidUrl) { return false; }
    }

    private static boolean damaged(Context c, String origin) {
        try { recovery(c, origin); return false; }
        catch (RuntimeException unreadable) { return true; }
    }

    /** True when url's origin holds a mark that cannot be read back. */
    public static boolean recoveryNeedsReview(Context c, String url) {
        String origin;
        try { origin = WorkbenchSecurity.origin(url); }
        catch (IllegalArgumentException invalidUrl) { return false; }
        return damaged(c, origin);
    }

    /** Removes every mark that cannot be read back; readable marks stay. */
    public static synchronized void clearDamagedRecovery(Context c) {
        SharedPreferences.Editor edit = prefs(c).edit();
        // A key whose origin no longer parses counts as damaged too.
        for (String key : prefs(c).getAll().keySet()) {
            if (key.startsWith(RECOVERY) && damaged(c, key.substring(RECOVERY.length()))) edit.remove(key);
        }
        commit(edit);
    }
}
