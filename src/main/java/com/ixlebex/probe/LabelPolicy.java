/*
 * Validates and normalises label input with one static method per kind of value. Each method
 * either returns the cleaned value or throws IllegalArgumentException with a fixed code. timestamp
 * turns any accepted time into one Chinese-format string in the Asia/Shanghai zone, and pack turns
 * a validated 272 × 295 gray raster into 1-bit data.
 */
package com.ixlebex.probe;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Pure label validation, timestamping and raster packing. */
public final class LabelPolicy {
    private LabelPolicy() {}

    /**
     * Length is checked in UTF-16 units before trimming, so surrounding spaces count toward the 64
     * limit; the trimmed value is returned.
     */
    public static String field(String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 64) {
            throw new IllegalArgumentException("INVALID_LABEL_FIELD");
        }
        for (int index = 0; index < value.length();) {
            int code = value.codePointAt(index);
            index += Character.charCount(code);
            int type = Character.getType(code);
            // codePointAt joins valid pairs, so type SURROGATE only matches a lone surrogate half.
            // Format characters and line or paragraph separators are refused along with control
            // characters.
            if (Character.isISOControl(code) || type == Character.SURROGATE ||
                    type == Character.FORMAT || type == Character.LINE_SEPARATOR ||
                    type == Character.PARAGRAPH_SEPARATOR) {
                throw new IllegalArgumentException("INVALID_LABEL_FIELD");
            }
        }
        return value.trim();
    }

    public static int labels(int count) {
        if (count != 1 && count != 2) {
            throw new IllegalArgumentException("INVALID_LABEL_COUNT");
        }
        return count;
    }

    public static int threshold(int value) {
        if (value < 1 || value > 255) {
            throw new IllegalArgumentException("INVALID_THRESHOLD");
        }
        return value;
    }

    public static String timestamp(String manual, long epochMs) {
        TimeZone zone = TimeZone.getTimeZone("Asia/Shanghai");
        String mask = "yyyy年MM月dd日 HH:mm";
        SimpleDateFormat output = new SimpleDateFormat(mask, Locale.CHINA);
        output.setTimeZone(zone);
        output.setLenient(false);
        // With no manual value, the given instant is formatted in the Shanghai zone.
        if (manual == null || manual.trim().isEmpty()) return output.format(new Date(epochMs));
        String value = field(manual);
        // A value shorter than four characters, or one whose first four characters are not a year
        // from 2000 to 2100, fails before any date parsing.
        if (value.length() >= 4) {
            final int year;
            try {
                year = Integer.parseInt(value.substring(0, 4));
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("INVALID_LABEL_TIME");
            }
            if (year < 2000 || year > 2100) {
                throw new IllegalArgumentException("INVALID_LABEL_TIME");
            }
        } else {
            throw new IllegalArgumentException("INVALID_LABEL_TIME");
        }
        String parseMask = "yyyy-MM-dd'T'HH:mm";
        // Accepts either "2024-03-05T09:07" or "2024年03月05日 09:07" and rejects anything matching
        // neither shape. Both forms are rewritten to the second one.
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}")) {
            parseMask = mask;
        }
        if (!value.matches("\\d{4}年\\d{2}月\\d{2}日 \\d{2}:\\d{2}") &&
                !parseMask.equals("yyyy-MM-dd'T'HH:mm")) {
            throw new IllegalArgumentException("INVALID_LABEL_TIME");
        }
        SimpleDateFormat input = new SimpleDateFormat(parseMask, Locale.CHINA);
        input.setTimeZone(zone);
        input.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date when = input.parse(value, position);
        // Non-lenient parsing rejects impossible dates such as month 13 or hour 25.
        if (when == null || position.getIndex() != value.length()) {
            throw new IllegalArgumentException("INVALID_LABEL_TIME");
        }
        return output.format(when);
    }

    public static void requireFits(float left, float top,
                                   float maxWidth, float maxHeight) {
        // Only the top-left corner is checked: NaN, negative or beyond the maximum fails.
        if (Float.isNaN(left) || Float.isNaN(top) || left < 0f || top < 0f ||
                left > maxWidth || top > maxHeight) {
            throw new IllegalArgumentException("LABEL_TEXT_OVERFLOW");
        }
    }

    /** Packs a 272×295 binary gray raster (0 = black) into the printer's MSB-first 1-bit raster. */
    public static byte[] pack(byte[] gray) {
        if (gray == null || gray.length != 80240) {
            throw new IllegalArgumentException("INVALID_LABEL_RASTER_SIZE");
        }
        // 80240 pixels at one bit each is 10030 bytes. Because 272 is a multiple of 8, each row
        // fills exactly 34 bytes.
        byte[] out = new byte[10030];
        for (int index = 0; index < gray.length; index++) {
            int value = gray[index] & 0xff;
            if (value != 0 && value != 255) {
                throw new IllegalArgumentException("LABEL_RASTER_NOT_BINARY");
            }
            if (value == 0) {
                // Black pixels set their bit, most significant first: index 9 goes to byte 1 with
                // mask 0x40.
                out[index >> 3] |= (byte) (0x80 >> (index & 7));
            }
        }
        return out;
    }
}
