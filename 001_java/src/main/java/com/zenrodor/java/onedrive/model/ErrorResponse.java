/*
 * Jackson wrapper that reads an error reply's "error" object into an InnerError, left null when
 * the key is missing.
 */
package com.zenrodor.java.onedrive.model;
import com.zenrodor.java.f.e.l.model.InnerError;


import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorResponse {

    @JsonProperty("error")
    private InnerError error;

    public InnerError getError() {
        return this.error;
    }

    public void setError(InnerError error) {
        this.error = error;
    }
}
