package com.ixlebex.probe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Strict JSON codec for the agent API, the local stores and the web pages. Objects read back as
 * LinkedHashMaps in document order, arrays as Lists, null as null, whole numbers as Integer or
 * Long and every other number as Double. Maps are written in their iteration order, so the same
 * content always gives the same text, which RemoteInbox and LocalLabelStore compare and
 * AgentDeliveryEngine hashes.
 */
public final class AgentJson {
    private final String text;
    private int at;

    private AgentJson(String text) { this.text = text; }

    public static Map<String, Object> object(String text) { return object(text, Integer.MAX_VALUE); }

    /** Text longer than maxLength characters, malformed text or any value but an object throws. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text, int maxLength) {
        if (text != null && text.length() > maxLength) throw new IllegalArgumentException("JSON_TOO_LONG");
        Object value = parse(text);
        if (!(value instanceof Map)) throw new IllegalArgumentException("JSON_OBJECT_REQUIRED");
        return (Map<String, Object>) value;
    }

    /** Parses one JSON value; anything but whitespace after it throws. */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("INVALID_JSON");
        AgentJson reader = new AgentJson(text);
        Object value = reader.value();
        reader.space();
        if (reader.at != text.length()) throw invalid();
        return value;
    }

    private static IllegalArgumentException invalid() { return new IllegalArgumentException("INVALID_JSON"); }

    private void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }

    // Skips whitespace, then consumes c when it comes next.
    private boolean next(char c) {
        space();
        if (at < text.length() && text.charAt(at) == c) { at++; return true; }
        return false;
    }

    private Object value() {
        space();
        if (at >= text.length()) throw invalid();
        char c = text.charAt(at);
        if (c == '{') {
            at++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (next('}')) return map;
            do {
                space();
                String key = string();
                // A repeated key is refused rather than silently overwritten.
                if (!next(':') || map.containsKey(key)) throw invalid();
                map.put(key, value());
            } while (next(','));
            if (!next('}')) throw invalid();
            return map;
        }
        if (c == '[') {
            at++;
            List<Object> list = new ArrayList<>();
            if (next(']')) return list;
            do list.add(value()); while (next(','));
            if (!next(']')) throw invalid();
            return list;
        }
        if (c == '"') return string();
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        return number();
    }

    private String string() {
        if (at >= text.length() || text.charAt(at) != '"') throw invalid();
        StringBuilder out = new StringBuilder();
        for (at++;;) {
            if (at >= text.length()) throw invalid();
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw invalid();
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) throw invalid();
            int simple = "\"\\/bfnrt".indexOf(text.charAt(at++));
            if (simple >= 0) out.append("\"\\/\b\f\n\r\t".charAt(simple));
            else if (text.charAt(at - 1) == 'u' && at + 4 <= text.length()
                    && text.substring(at, at + 4).matches("[0-9A-Fa-f]{4}")) {
                out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                at += 4;
            } else throw invalid();
        }
    }

    private Number number() {
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String literal = text.substring(start, at);
        if (!literal.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw invalid();
        // Whole numbers stay integral: Integer when they fit, else Long. A fraction, an exponent
        // or a whole number beyond long range becomes a Double, whose text keeps its dot or
        // exponent.
        if (literal.matches("-?[0-9]+")) {
            try {
                long value = Long.parseLong(literal);
                return value == (int) value ? (Number) (int) value : (Number) value;
            } catch (NumberFormatException beyondLong) { /* read as a Double below */ }
        }
        double value = Double.parseDouble(literal);
        if (Double.isInfinite(value)) throw invalid();
        return value;
    }

    /** Writes Maps, Collections, Strings, Numbers, Booleans and null as compact JSON. */
    public static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value instanceof Boolean) out.append(value);
        else if (value instanceof String) quote(out, (String) value);
        else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) throw new IllegalArgumentException("INVALID_JSON_NUMBER");
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else throw new IllegalArgumentException("UNSUPPORTED_JSON_VALUE");
    }

    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int simple = "\"\\\b\f\n\r\t".indexOf(c);
            if (simple >= 0) out.append('\\').append("\"\\bfnrt".charAt(simple));
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
