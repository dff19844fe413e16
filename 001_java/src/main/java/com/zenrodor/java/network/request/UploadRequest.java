/*
 * Request that carries a listener for upload progress counted in bytes; the method must be given
 * explicitly, since there is no default.
 */
package com.zenrodor.java.network.request;

import com.zenrodor.java.common.async.ProgressListener;

public class UploadRequest extends HttpRequest {

    private ProgressListener<Long> progressListener;

    public UploadRequest(HttpMethod method, HttpUrl2 url, ProgressListener<Long> progressListener) {
        super(method, url);

        this.progressListener = progressListener;
    }

    public ProgressListener<Long> getProgressListener() {
        return progressListener;
    }
}
