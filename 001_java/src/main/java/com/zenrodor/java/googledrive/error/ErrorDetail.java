/*
 * Jackson model of one entry of the "errors" list of a Google API error reply.
 */
package com.zenrodor.java.googledrive.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorDetail {

    @JsonProperty("domain")
    private String domain;

    @JsonProperty("reason")
    private String reason;

    @JsonProperty("message")
    private String message;

    @JsonProperty("location")
    private String location;

    @JsonProperty("locationType")
    private String locationType;

    public String getDomain() {
        return this.domain;
    }

    public String getReason() {
        return this.reason;
    }

    public String getMessage() {
        return this.message;
    }

    public String getLocation() {
        return this.location;
    }

    public String getLocationType() {
        return this.locationType;
    }
}
