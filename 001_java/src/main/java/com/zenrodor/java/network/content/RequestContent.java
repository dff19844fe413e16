/*
 * Base type for all request and response payloads: each one has a content type fixed at
 * construction and a header map that callers fill through addHeader.
 */
package com.zenrodor.java.network.content;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestContent extends Content {

    private Map<String, String> headers = new HashMap<>();
    private String contentType;

    /**
     * Package-private, so only subclasses in this package can create one; the content type is
     * stored exactly as given.
     */
    RequestContent(String contentType) {
        this.contentType = contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public String getContentType() {
        return contentType;
    }
}
