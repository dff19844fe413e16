/*
 * Request whose response is meant to be written to a local destination path, with a listener that
 * receives download progress counted in bytes.
 */
package com.zenrodor.java.network.request;

import com.zenrodor.java.common.async.ProgressListener;

public class DownloadRequest extends HttpRequest {

    private String destination;
    private ProgressListener<Long> progressListener;

    /**
     * Defaults to GET; use the other constructor for any other method.
     */
    public DownloadRequest(HttpUrl2 url, String destination, ProgressListener<Long> progressListener) {
        this(HttpMethod.GET, url, destination, progressListener);
    }

    /**
     * Both the destination and the listener are stored as given, with no checks.
     */
    public DownloadRequest(HttpMethod method, HttpUrl2 url, String destination, ProgressListener<Long> progressListener) {
        super(method, url);

        this.destination = destination;
        this.progressListener = progressListener;
    }

    public String getDestination() {
        return destination;
    }

    public String getTargetPath() {
        return destination;
    }

    public ProgressListener<Long> getProgressListener() {
        return progressListener;
    }
}
