/*
 * Validates the URLs and values used to load a workbench page. A strict https parser backs every
 * URL check and turns any failure into one IllegalArgumentException message. A base URL is reduced
 * to a lowercase origin, and request URLs are allowed only when they share that origin. The
 * allowed* predicates turn validation exceptions into false. Token and recovery checks return the
 * input unchanged or as a new two-entry map, and the class keeps no state.
 */
package com.ixlebex.probe;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class WorkbenchSecurity {
    private WorkbenchSecurity() {}

    // Parses an https URL with a host, no user info, no surrounding or embedded whitespace/control chars.
    private static URI https(String value) {
        try {
            // Whitespace or control characters anywhere, including padding at either end, are
            // rejected before URI parsing.
            if (value == null || !value.equals(value.trim()) || value.matches(".*[\\s\\p{Cntrl}].*")) {
                throw new IllegalArgumentException();
            }
            URI uri = new URI(value);
            // getPort returns -1 when no port is given, so only 0 and ports above 65535 are
            // refused here. A URI with no parsed host also fails.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getPort() == 0 || uri.getPort() > 65535) {
                throw new IllegalArgumentException();
            }
            return uri;
        } catch (Exception ignored) {
            // Every failure, including URISyntaxException, collapses into this one message, so
            // callers cannot tell which check failed.
            throw new IllegalArgumentException("WORKBENCH_HTTPS_REQUIRED");
        }
    }

    private static String uriOrigin(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        return "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
    }

    public static String origin(String value) {
        URI uri = https(value);
        String path = uri.getRawPath();
        // Only an empty path or "/" with no query or fragment counts as a root.
        if (uri.getRawQuery() != null || uri.getRawFragment() != null
            || (path != null && !path.isEmpty() && !"/".equals(path))) {
            throw new IllegalArgumentException("WORKBENCH_ROOT_REQUIRED");
        }
        return uriOrigin(uri);
    }

    public static String page(String baseUrl) {
        return origin(baseUrl) + "/?app=1&v=2.7.0-native";
    }

    public static boolean allowedDocument(String baseUrl, String requestUrl) {
        try {
            URI request = https(requestUrl);
            String path = request.getRawPath();
            // baseUrl is revalidated on each call, and a bad base also ends in false.
            return origin(baseUrl).equals(uriOrigin(request)) && (path == null || path.isEmpty() || "/".equals(path)
                || "/index.html".equals(path));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean allowedResource(String baseUrl, String requestUrl) {
        // PNG or WebP data URLs pass before any origin or base URL check.
        if (requestUrl != null && (requestUrl.startsWith("data:image/png;") || requestUrl.startsWith("data:image/webp;"))) return true;
        try {
            return origin(baseUrl).equals(uriOrigin(https(requestUrl)));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    // Accepts 1..512 printable, non-space ASCII characters.
    public static String token(String value) {
        if (value == null || value.isEmpty() || value.length() > 512) throw new IllegalArgumentException("INVALID_WORKBENCH_ACCESS");
        // The range '!'..'~' excludes space and every non-ASCII character.
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) < '!' || value.charAt(i) > '~') throw new IllegalArgumentException("INVALID_WORKBENCH_ACCESS");
        return value;
    }

    public static Map<String, String> recovery(Object value) {
        // A null value means no recovery data and is returned as null rather than rejected.
        if (value == null) return null;
        if (!(value instanceof Map)) throw new IllegalArgumentException("INVALID_RECOVERY");
        Map<?, ?> object = (Map<?, ?>) value;
        Object key = object.get("key");
        Object type = object.get("type");
        // The size check rejects any extra entry, even when key and type are valid.
        if (object.size() != 2 || !(key instanceof String) || !((String) key).matches("[A-Za-z0-9._:-]{1,128}")
            || !"task".equals(type) && !"batch".equals(type)) {
            throw new IllegalArgumentException("INVALID_RECOVERY");
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("key", (String) key);
        result.put("type", (String) type);
        return result;
    }
}
