/*
 * Jackson model of the "order" entries of a Box item collection.
 */
package com.zenrodor.java.storage.services.box.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchOrder {

    @JsonProperty("by")
    private String by;

    @JsonProperty("direction")
    private String direction;

    public String getBy() {
        return this.by;
    }

    public String getDirection() {
        return this.direction;
    }
}
