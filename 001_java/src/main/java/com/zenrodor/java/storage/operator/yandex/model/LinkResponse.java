/*
 * Jackson model of a Yandex Disk link reply (upload / download URL, operation).
 */
package com.zenrodor.java.storage.operator.yandex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkResponse {

    @JsonProperty("href")
    private String href;

    @JsonProperty("method")
    private String method;

    @JsonProperty("templated")
    private boolean templated;

    public String getHref() {
        return this.href;
    }

    public String getMethod() {
        return this.method;
    }

    public boolean getTemplated() {
        return this.templated;
    }
}
