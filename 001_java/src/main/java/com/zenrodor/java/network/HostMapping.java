/*
 * The one setting that points the program's fixed hosts at this machine: the system property
 * zenrodor.hosts holds comma-separated pairs host=baseUrl, for instance
 * -Dzenrodor.hosts=api.dropboxapi.com=http://127.0.0.1:8090/dropbox,www.dropbox.com=http://127.0.0.1:8090/dropbox-web
 * A URL on a mapped host is rewritten to the base URL (scheme, host, port and path prefix) with
 * its own path, query and fragment appended. Hosts that are not mapped keep their URL, and so
 * their certificate pinning. The URL builders (HttpUrl2, UrlBuilder) read it, and the provider
 * helpers pass their authorize-URL constants through map(String).
 */
package com.zenrodor.java.network;

public final class HostMapping {

    public static final String PROPERTY = "zenrodor.hosts";

    private HostMapping() {
    }

    /**
     * @return the base URL the host is mapped to, or null when it is not mapped
     */
    public static String getBaseUrl(String host) {
        String setting = System.getProperty(PROPERTY);
        if (host == null || setting == null) {
            return null;
        }
        for (String pair : setting.split(",")) {
            int separator = pair.indexOf('=');
            if (separator > 0 && pair.substring(0, separator).trim().equalsIgnoreCase(host)) {
                String baseUrl = pair.substring(separator + 1).trim();
                // a trailing slash would double the first slash of the appended path
                while (baseUrl.endsWith("/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                return baseUrl;
            }
        }
        return null;
    }

    public static boolean isMapped(String host) {
        return getBaseUrl(host) != null;
    }

    /**
     * Rewrites a URL whose host is mapped; any other URL (or a string that is no URL) is returned
     * as given.
     */
    public static String map(String url) {
        if (url == null) {
            return null;
        }
        // the host stands between :// and the next / ? # (a user part and a port are dropped); read
        // by hand, since java.net.URI refuses URLs that the authorize constants hold (raw spaces)
        int start = url.indexOf("://");
        if (start < 0 || !url.substring(0, start).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            return url;
        }
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start + 3, end).replaceFirst("^.*@", "").replaceFirst(":\\d*$", "");
        String baseUrl = getBaseUrl(host);
        return baseUrl == null ? url : baseUrl + url.substring(end);
    }
}
