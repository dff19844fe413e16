/*
 * Jackson model of a HiDrive 2.1 error reply (code, msg).
 */
package com.zenrodor.java.network.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorInfo {

    @JsonProperty("code")
    private String code;

    @JsonProperty("msg")
    private String message;

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
