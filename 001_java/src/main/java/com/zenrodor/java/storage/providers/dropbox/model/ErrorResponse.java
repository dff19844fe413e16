/*
 * Error reply of the Dropbox API v2: the user message, the error summary and the endpoint
 * specific tagged error, which the operator reads into the error class of the call.
 */
package com.zenrodor.java.storage.providers.dropbox.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrodor.java.f.e.d.a.errors.TaggedError;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    @JsonProperty("user_message")
    private String message;

    @JsonProperty("error_summary")
    private String summary;

    // read per endpoint into its own error class (see the operator's readErrorResponse)
    @JsonIgnore
    private TaggedError error;

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public TaggedError getError() {
        return this.error;
    }

    public void setError(TaggedError error) {
        this.error = error;
    }
}
