/*
 * Reads a JSON profile asset as text, pulls out fields by key with plain string search, and
 * compares each one with a constant the code expects. load records a message for each comparison
 * in either checks or errors. ok is true only when errors is empty, and profile stays null if
 * reading or parsing throws.
 */
package com.ixlebex.probe;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 打印配置：从 assets/ 加载，并与代码中的期望值逐项比对。 */
public final class Profile {
    public static final String ASSET_NAME = "profile_m2h-captured-v1.json";

    public String profileId = "", rasterFormat = "";
    public int profileVersion = 0, rasterWidth = 0, rasterHeight = 0, rowBytes = 0, totalBytes = 0;
    public int pointLimit = 0, segment = 0, repeatMin = 0, repeatMax = 0, defaultDensity = 0, defaultCopies = 0;
    public int ackTimeoutMs = 0, jobDeadlineMs = 0, connectTimeoutMs = 0, maxQueue = 0, maxBodyBytes = 0;
    /** 配置文本含 "paper_verified": true 时为真。 */
    public boolean paperVerified = false;

    /** 加载 asset 并逐项校验。ok 表示没有不一致项。 */
    public static LoadResult load(Context context) {
        LoadResult result = new LoadResult();
        String text;
        try {
            text = readAsset(context, ASSET_NAME);
        } catch (IOException exception) {
            result.errors.add("读取 " + ASSET_NAME + " 失败: " + exception.getMessage());
            return result;
        }
        Profile profile = new Profile();
        try {
            // Each key is found by its first quoted occurrence anywhere in the text, so nesting is
            // ignored; a missing key gives null for strings and 0 for numbers.
            profile.profileId = str(text, "profile_id");
            profile.profileVersion = integer(text, "profile_version", 0);
            profile.rasterFormat = str(text, "format");
            profile.rasterWidth = integer(text, "width", 0);
            profile.rasterHeight = integer(text, "height", 0);
            profile.rowBytes = integer(text, "row_bytes", 0);
            profile.totalBytes = integer(text, "total_bytes", 0);
            profile.pointLimit = integer(text, "point_limit", 0);
            profile.segment = integer(text, "segment", 0);
            profile.repeatMin = integer(text, "min", 0);
            profile.repeatMax = integer(text, "max", 0);
            profile.defaultDensity = integer(text, "density", 0);
            profile.defaultCopies = integer(text, "copies", 0);
            profile.connectTimeoutMs = integer(text, "connect_timeout_ms", 0);
            profile.ackTimeoutMs = integer(text, "ack_timeout_ms", 0);
            profile.jobDeadlineMs = integer(text, "job_deadline_ms", 0);
            profile.maxQueue = integer(text, "max_queue", 0);
            profile.maxBodyBytes = integer(text, "max_body_bytes", 0);
            // Matches the exact text with one space after the colon; any other spacing reads as
            // false.
            profile.paperVerified = text.contains("\"paper_verified\": true");
        } catch (Exception exception) {
            result.errors.add("解析失败: " + exception.getMessage());
            return result;
        }
        result.profile = profile;
        validate(profile, result);
        result.ok = result.errors.isEmpty();
        return result;
    }

    private static void validate(Profile p, LoadResult r) {
        cmp(r, "profile_id", p.profileId, "m2h-captured-v1");
        cmp(r, "raster.format", p.rasterFormat, "mono1-msb-black1");
        cmp(r, "raster.width", p.rasterWidth, 272);
        cmp(r, "raster.height", p.rasterHeight, 295);
        cmp(r, "raster.row_bytes", p.rowBytes, 34);
        cmp(r, "raster.total_bytes", p.totalBytes, 10030);
        cmp(r, "segmentation.point_limit", p.pointLimit, 576);
        cmp(r, "segmentation.segment", p.segment, 192);
        cmp(r, "repeat.min", p.repeatMin, 1);
        cmp(r, "repeat.max", p.repeatMax, 255);
        cmp(r, "limits.max_queue", p.maxQueue, 100);
        cmp(r, "limits.max_body_bytes", p.maxBodyBytes, 64 * 1024);
        cmp(r, "timing.ack_timeout_ms", p.ackTimeoutMs, 3000);
        cmp(r, "timing.job_deadline_ms", p.jobDeadlineMs, 120000);
        // With the expected values this is 34 × 295 = 10030, so it passes whenever the compared
        // fields match; likewise 576 / 3 = 192 and 34 × 8 = 272 below.
        if (p.totalBytes != p.rowBytes * p.rasterHeight) {
            r.errors.add("total_bytes != row_bytes × height");
        } else r.checks.add("total_bytes == row_bytes × height");
        if (p.segment != p.pointLimit / 3) {
            r.errors.add("segment != point_limit / 3");
        } else r.checks.add("segment == point_limit / 3");
        if (p.rasterWidth != p.rowBytes * 8) {
            r.errors.add("width != row_bytes × 8");
        } else r.checks.add("width == row_bytes × 8");
    }

    private static void cmp(LoadResult r, String key, Object actual, Object expected) {
        // The ints are boxed, so equals compares their values; a null string from a missing key is
        // always an error.
        if (actual == null || !actual.equals(expected)) {
            r.errors.add(key + ": 配置=" + actual + " 代码=" + expected);
        } else r.checks.add(key + " = " + expected);
    }

    // ---- 极简 JSON 解析：仅按字段名取值 ----

    private static String str(String text, String key) {
        int idx = text.indexOf("\"" + key + "\"");
        if (idx < 0) return null;
        // Starts the colon search just past the key's closing quote and takes the next colon
        // found.
        int colon = text.indexOf(':', idx + key.length() + 2);
        if (colon < 0) return null;
        // The value runs from the next quote to the quote after it; for example, "format":
        // "mono1-msb-black1" gives mono1-msb-black1.
        int q1 = text.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        int q2 = text.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return text.substring(q1 + 1, q2);
    }

    private static int integer(String text, String key, int fallback) {
        int idx = text.indexOf("\"" + key + "\"");
        if (idx < 0) return fallback;
        int colon = text.indexOf(':', idx + key.length() + 2);
        if (colon < 0) return fallback;
        int i = colon + 1;
        // Skips whitespace, accepts one sign, then reads digits; for example, "width": 272, yields
        // 272, while a quoted value or true yields the fallback.
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        int start = i;
        if (i < text.length() && (text.charAt(i) == '-' || text.charAt(i) == '+')) {
            i++;
        }
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        // No sign or digit was found; a lone sign passes this check, and parseInt rejects it
        // instead, as it does an overflowing number.
        if (i == start) return fallback;
        try {
            return Integer.parseInt(text.substring(start, i));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final class LoadResult {
        public Profile profile;
        public final List<String> errors = new ArrayList<>();
        public final List<String> checks = new ArrayList<>();
        public boolean ok;

        public String summary() {
            // Fourteen field comparisons plus three cross-checks give 17 checks when nothing is
            // wrong.
            return (ok ? "配置加载成功" : "配置加载失败") + "（" + checks.size() + " 项校验，" + errors.size() + " 项不一致）";
        }
    }
}
