/*
 * Jackson model of a OneDrive / Graph error object: code, message and the nested inner error
 * that carries the more specific code.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InnerError {

    @JsonProperty("code")
    private String code;

    @JsonProperty("message")
    private String message;

    @JsonProperty("innererror")
    @JsonAlias("innerError")
    private InnerError innerError;

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public InnerError getInnerError() {
        return this.innerError;
    }
}
