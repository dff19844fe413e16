/*
 * Jackson model of the "error" object of a Google Drive error reply.
 */
package com.zenrodor.java.mailru.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrodor.java.googledrive.error.ErrorDetail;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveError {

    @JsonProperty("code")
    private int code;

    @JsonProperty("message")
    private String message;

    @JsonProperty("errors")
    private List<ErrorDetail> errors;

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public List<ErrorDetail> getErrors() {
        return this.errors;
    }
}
