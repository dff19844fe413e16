/*
 * Jackson binding for an error body, mapping the JSON property named Errors onto a list of
 * ErrorDetail entries with plain accessors.
 */
package com.zenrodor.java.googledrive.error;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ErrorResponse {
    @JsonProperty("Errors")
    private List<ErrorDetail> errors;

    public List<ErrorDetail> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorDetail> errors) {
        this.errors = errors;
    }
}
