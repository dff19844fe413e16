/*
 * A Request that also carries a target string and a callback typed on Long. The shorter
 * constructor delegates to the full one with GET as the method, so GET is the only default
 * applied.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.error.Callback2;

public class DownloadRequest extends Request {
    private String target;
    private Callback2<Long> callback;

    public DownloadRequest(final UrlBuilder resource, final String target, final Callback2<Long> callback) {
        this(HttpMethod.GET, resource, target, callback);
    }

    public DownloadRequest(final HttpMethod method, final UrlBuilder resource, final String target, final Callback2<Long> callback) {
        super(method, resource);
        this.target = target;
        this.callback = callback;
    }

    public String getTarget() {
        return this.target;
    }

    public Callback2<Long> getCallback() {
        return this.callback;
    }
}
