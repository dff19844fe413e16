package com.zenrodor.java.network;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * url helpers: the key=value parameters of a (redirect) url and percent encoding
 */
public class UrlUtils {
    private static final String CharacterEncoding = "UTF-8";

    private UrlUtils() {
    }

    /**
     * @return the parameters of the fragment and of the query of the passed {url} (a name in both keeps
     * the query value); works for custom schemes too
     */
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (url == null) {
            return parameters;
        }

        String query = null;
        String fragment = null;
        int fragmentStart = url.indexOf('#');
        if (fragmentStart >= 0) {
            fragment = url.substring(fragmentStart + 1);
            url = url.substring(0, fragmentStart);
        }
        int queryStart = url.indexOf('?');
        if (queryStart >= 0) {
            query = url.substring(queryStart + 1);
        }

        addParameters(parameters, fragment);
        addParameters(parameters, query);
        return parameters;
    }

    private static void addParameters(Map<String, String> parameters, String parameterString) {
        if (parameterString == null || parameterString.isEmpty()) {
            return;
        }
        for (String parameter : parameterString.split("&")) {
            if (parameter.isEmpty()) {
                continue;
            }
            int separator = parameter.indexOf('=');
            String key = separator < 0 ? parameter : parameter.substring(0, separator);
            String value = separator < 0 ? "" : parameter.substring(separator + 1);
            parameters.put(decode(key), decode(value));
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, CharacterEncoding);
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            return value;
        }
    }

    /**
     * @return the passed {value} encoded as a url parameter (form encoding, a space becomes +)
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, CharacterEncoding);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return the passed {value} percent encoded as RFC 3986 asks (space %20, * %2A, ~ kept), slashes kept
     */
    public static String encode(String value) {
        return urlEncode(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%2F", "/");
    }
}
