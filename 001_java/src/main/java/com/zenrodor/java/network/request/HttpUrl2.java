/*
 * Mutable URL wrapper around an OkHttp HttpUrl.Builder. The fluent setters change the builder in
 * place and return this, while every getter builds a fresh HttpUrl to read from. Instances come
 * only from the create and parse factories, so scheme and host are always set before any build.
 */
package com.zenrodor.java.network.request;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.net.URI;
import java.util.Map;

import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.http.NetworkUtil;
import okhttp3.HttpUrl;

public class HttpUrl2 {

    private HttpUrl.Builder urlBuilder;

    private HttpUrl2(HttpUrl.Builder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public static HttpUrl2 create(String scheme, String host) {
        if (HostMapping.isMapped(host)) {
            return parse(HostMapping.getBaseUrl(host));
        }
        return new HttpUrl2(new HttpUrl.Builder().scheme(scheme).host(host));
    }

    public static HttpUrl2 create(String scheme, String host, int port) {
        if (HostMapping.isMapped(host)) {
            return parse(HostMapping.getBaseUrl(host));
        }
        return new HttpUrl2(new HttpUrl.Builder().scheme(scheme).host(host).port(port));
    }

    /**
     * Returns null instead of throwing when OkHttp cannot parse the string, so callers must check
     * the result.
     */
    public static HttpUrl2 parse(String urlString) {
        urlString = HostMapping.map(urlString);
        HttpUrl urlBuilder = HttpUrl.parse(urlString);
        return urlBuilder != null ? new HttpUrl2(urlBuilder.newBuilder()) : null;
    }

    public String getPath() {
        return NetworkUtil.urlDecode(urlBuilder.build().encodedPath());
    }

    public Map<String, String> getQueryParameters() {
        HttpUrl url = urlBuilder.build();

        // HttpUrl.queryParameter returns the first value for a name, so ?a=1&a=2 maps a to 1.
        return Stream.of(url.queryParameterNames()).collect(Collectors.toMap(key -> key, url::queryParameter));
    }

    public static HttpUrl2 of(String scheme, String host) {
        return create(scheme, host);
    }

    public String getPathString() {
        return getPath();
    }

    public String getScheme() {
        return urlBuilder.build().scheme();
    }

    public String getHost() {
        return urlBuilder.build().host();
    }

    /**
     * Without an explicit port, OkHttp reports the scheme's default port, for example 443 for
     * https.
     */
    public int getPort() {
        return urlBuilder.build().port();
    }

    public HttpUrl2 setPort(int port) {
        urlBuilder = urlBuilder.port(port);

        return this;
    }

    /**
     * Splits on slashes and drops empty pieces, so /a//b/ adds only a and b; OkHttp
     * percent-encodes each segment as it is added.
     */
    public HttpUrl2 addPathSegments(String pathSegments) {
        String[] segments = pathSegments.split("\\/");

        for (String segment : segments) {
            if (!segment.isEmpty())
                urlBuilder = urlBuilder.addPathSegment(segment);
        }

        return this;
    }

    /**
     * Adds one segment; a slash in it is encoded, not taken as a separator.
     */
    public HttpUrl2 addPathSegment(String pathSegment) {
        urlBuilder = urlBuilder.addPathSegment(pathSegment);

        return this;
    }

    public HttpUrl2 appendSegment(String pathSegment) {
        return addPathSegment(pathSegment);
    }

    /**
     * Like addPathSegments, but a path that ends in / keeps it (an S3 folder key).
     */
    public HttpUrl2 appendPath(String path) {
        addPathSegments(path);
        return path.endsWith("/") && !path.equals("/") ? addPathSegment("") : this;
    }

    /**
     * Drops the last path segment of this URL (in place) and returns it.
     */
    public HttpUrl2 getParent() {
        java.util.List<String> segments = urlBuilder.build().pathSegments();
        if (segments.size() > 1 && segments.get(segments.size() - 1).isEmpty()) {
            // a folder path ends in /: its parent is the folder above, again with its /
            urlBuilder = urlBuilder.removePathSegment(segments.size() - 1).removePathSegment(segments.size() - 2).addPathSegment("");
            return this;
        }
        return removeLastPathSegment();
    }

    public HttpUrl2 removeLastPathSegment() {
        // Removes the segment at the last index of the current path, so /a/b becomes /a.
        urlBuilder = urlBuilder.removePathSegment(urlBuilder.build().pathSegments().size() - 1);

        return this;
    }

    public HttpUrl2 addQueryParameter(String key, String value) {
        urlBuilder = urlBuilder.addQueryParameter(key, value);

        return this;
    }

    public HttpUrl2 addQuery(String key, String value) {
        return addQueryParameter(key, value);
    }

    /**
     * Unlike addQueryParameter, this replaces every existing value for the name with this single
     * value.
     */
    public HttpUrl2 setQueryParameter(String name, String value) {
        urlBuilder = urlBuilder.setQueryParameter(name, value);
        return this;
    }

    public HttpUrl2 setFragment(String key, String value) {
        // Stores the fragment as key=value and replaces any previous fragment.
        urlBuilder = urlBuilder.fragment(key + "=" + value);

        return this;
    }

    public URI toUri() {
        return urlBuilder.build().uri();
    }

    public java.net.URL toUrl() {
        return urlBuilder.build().url();
    }

    public URI toURI() {
        return toUri();
    }

    public String toUrlString() {
        return toString();
    }

    public String toUriString() {
        return toUri().toString();
    }

    public String toEncodedUriString() {
        return NetworkUtil.urlDecode(toUriString());
    }

    @Override
    public String toString() {
        return urlBuilder.build().toString();
    }
}
