/*
 * A Request that also carries a callback typed on Long, alongside its method and URL.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.error.Callback2;

public class ProgressRequest extends Request {
    private Callback2<Long> callback;

    public ProgressRequest(final HttpMethod method, final UrlBuilder resource, final Callback2<Long> callback) {
        super(method, resource);
        this.callback = callback;
    }

    public Callback2<Long> getCallback() {
        return this.callback;
    }
}
