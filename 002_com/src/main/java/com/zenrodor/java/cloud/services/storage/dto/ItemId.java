/*
 * Carries a single id value that Jackson reads from the JSON key id.
 */
package com.zenrodor.java.cloud.services.storage.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ItemId {

    @JsonProperty("id")
    private String id;

    public String getId() {
        return id;
    }
}
