/*
 * Jackson model of an Egnyte error reply with its list of errors.
 */
package com.zenrodor.java.storage.providers.egnyte.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EgnyteErrorResponse {

    @JsonProperty("errors")
    private List<ErrorEntry> errors;

    public List<ErrorEntry> getErrors() {
        return this.errors;
    }

    /**
     * One error of the reply.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ErrorEntry {

        @JsonProperty("code")
        private String code;

        @JsonProperty("description")
        private String description;

        public String getCode() {
            return this.code;
        }

        public String getDescription() {
            return this.description;
        }
    }
}
