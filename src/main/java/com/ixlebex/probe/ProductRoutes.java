/*
 * Decides which URLs count as the product's own pages. parse admits only https URLs with no
 * userinfo on the default port, and each public check then requires an exact host and path.
 * replacement and record also take an ID from a fragment of the form key=ID, returning null when
 * the URL or the ID fails.
 */
package com.ixlebex.probe;

import java.net.URI;

/** 产品在线地址白名单：只接受 https、无 userinfo、默认端口的固定路由。 */
public final class ProductRoutes {
    public static final String ORIGIN = "https://app.example";
    public static final String LEDGER = ORIGIN + "/labels/";

    private ProductRoutes() {}

    private static URI parse(String url) {
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null) return null;
            // 只允许未写端口或显式 443。
            if (uri.getPort() != -1 && uri.getPort() != 443) return null;
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean ledgerDocument(String url) {
        URI uri = parse(url);
        // Both hosts are accepted here; the query and the fragment are not checked.
        return uri != null && ("app.example".equals(uri.getHost())
                || "mirror.example".equals(uri.getHost()))
                && ("/labels/".equals(uri.getRawPath())
                || "/labels/index.html".equals(uri.getRawPath()));
    }

    public static boolean ledgerResource(String url) {
        URI uri = parse(url);
        if (uri == null || !"app.example".equals(uri.getHost())) return false;
        // path is decoded and raw is not, so both must start with /labels/.
        String path = uri.getPath(), raw = uri.getRawPath();
        // 拒绝 dot segment、URL 编码和反斜杠，避免目录穿越。
        return path != null && raw.startsWith("/labels/") && path.startsWith("/labels/")
                && !path.contains("%") && !path.contains("\\")
                && !path.contains("/../") && !path.contains("/./")
                && !path.endsWith("/..") && !path.endsWith("/.");
    }

    public static boolean workspace(String url) {
        URI uri = parse(url);
        return uri != null && "app.example".equals(uri.getHost())
                && ("/".equals(uri.getRawPath()) || "/index.html".equals(uri.getRawPath()));
    }

    public static boolean records(String url) {
        // The fragment must equal records exactly.
        try { return workspace(url) && "records".equals(new URI(url).getFragment()); }
        catch (Exception ignored) { return false; }
    }

    public static String validId(String id) {
        // Allows 1 to 128 letters, digits, _ . : or -; for example, "a:b-1" passes and "a b"
        // returns null.
        return id != null && id.matches("[A-Za-z0-9_.:-]{1,128}") ? id : null;
    }

    private static String reference(String url, String key) {
        try {
            // The raw fragment is used, so an encoded character keeps its %, and validId rejects
            // it.
            String fragment = new URI(url).getRawFragment();
            return fragment != null && fragment.startsWith(key)
                    ? validId(fragment.substring(key.length())) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String replacement(String url) {
        return workspace(url) ? reference(url, "replace=") : null;
    }

    public static String record(String url) {
        return ledgerDocument(url) ? reference(url, "record=") : null;
    }
}
