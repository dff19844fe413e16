/*
 * Base type of the payloads as part 002 names them: a header map filled through addHeader and an
 * optional part name (used for multipart parts). RequestContent extends it.
 */
package com.zenrodor.java.network.content;

import java.util.HashMap;
import java.util.Map;

public abstract class Content {

    private Map<String, String> headers = new HashMap<>();
    private String name;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        getHeaders().put(key, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
