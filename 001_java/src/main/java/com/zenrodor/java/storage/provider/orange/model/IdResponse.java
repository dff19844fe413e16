/*
 * Jackson model of an Orange cloud v1 reply that carries only the id of the changed item.
 */
package com.zenrodor.java.storage.provider.orange.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IdResponse {

    @JsonProperty("id")
    private String id;

    public String getId() {
        return this.id;
    }
}
