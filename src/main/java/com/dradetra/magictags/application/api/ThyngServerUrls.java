package com.dradetra.magictags.application.api;

/**
 * Points the app's service URLs (SOAP endpoints, S3 base URL, link base) at another server.
 * When the system property "thyng.server.url" is set (e.g. "http://127.0.0.1:8089"), resolve
 * swaps the scheme, host and port of a URL for it and keeps the path and query; otherwise the
 * URL is returned unchanged.
 */
public final class ThyngServerUrls {

    public static final String SERVER_URL_PROPERTY = "thyng.server.url";

    private ThyngServerUrls() {}

    /**
     * Returns url as given when url is null, the property is unset or blank, or url has no "://".
     */
    public static String resolve(String url) {
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        if (url == null || serverUrl == null || serverUrl.trim().isEmpty()) {
            return url;
        }

        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }

        // The path starts at the first '/', '?' or '#' after the authority.
        int pathStart = url.length();
        for (int i = schemeEnd + 3; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                pathStart = i;
                break;
            }
        }

        String base = serverUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // A URL with nothing after the host gives just the base.
        return base + url.substring(pathStart);
    }
}
