// Part of the clinic server stand-in: the small JSON codec it reads and writes its API with.
package com.ixlebex.stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objects become LinkedHashMaps, arrays ArrayLists, whole numbers Longs and other numbers Doubles. */
final class Json {
    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        Json parser = new Json(text);
        Object value = parser.value();
        parser.space();
        if (parser.at != text.length() || !(value instanceof Map)) throw new IllegalArgumentException("INVALID_JSON");
        return (Map<String, Object>) value;
    }

    private void space() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private char next() {
        if (at >= text.length()) throw new IllegalArgumentException("INVALID_JSON");
        return text.charAt(at++);
    }

    private void expect(String word) {
        if (!text.startsWith(word, at)) throw new IllegalArgumentException("INVALID_JSON");
        at += word.length();
    }

    private Object value() {
        space();
        char c = next();
        switch (c) {
            case '{': {
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (text.startsWith("}", at)) { at++; return map; }
                do {
                    space();
                    if (next() != '"') throw new IllegalArgumentException("INVALID_JSON");
                    String key = string();
                    space();
                    if (next() != ':') throw new IllegalArgumentException("INVALID_JSON");
                    map.put(key, value());
                    space();
                    c = next();
                } while (c == ',');
                if (c != '}') throw new IllegalArgumentException("INVALID_JSON");
                return map;
            }
            case '[': {
                List<Object> list = new ArrayList<>();
                space();
                if (text.startsWith("]", at)) { at++; return list; }
                do {
                    list.add(value());
                    space();
                    c = next();
                } while (c == ',');
                if (c != ']') throw new IllegalArgumentException("INVALID_JSON");
                return list;
            }
            case '"': return string();
            case 't': at--; expect("true"); return Boolean.TRUE;
            case 'f': at--; expect("false"); return Boolean.FALSE;
            case 'n': at--; expect("null"); return null;
            default: {
                int start = --at;
                while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
                String number = text.substring(start, at);
                if (number.matches("-?(0|[1-9][0-9]{0,17})")) return Long.parseLong(number);
                if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw new IllegalArgumentException("INVALID_JSON");
                return Double.parseDouble(number);
            }
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        for (char c; (c = next()) != '"';) {
            if (c < 0x20) throw new IllegalArgumentException("INVALID_JSON");
            if (c != '\\') { out.append(c); continue; }
            c = next();
            switch (c) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (at + 4 > text.length()) throw new IllegalArgumentException("INVALID_JSON");
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                    break;
                case '"': case '\\': case '/': out.append(c); break;
                default: throw new IllegalArgumentException("INVALID_JSON");
            }
        }
        return out.toString();
    }

    static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                write(out, String.valueOf(entry.getKey()));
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
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
