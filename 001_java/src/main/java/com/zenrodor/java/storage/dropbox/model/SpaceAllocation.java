/*
 * Jackson model of the "allocation" object of the Dropbox space usage (individual or team).
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpaceAllocation {

    @JsonProperty(".tag")
    private String tag;

    @JsonProperty("allocated")
    private long allocated;

    public String getTag() {
        return this.tag;
    }

    public long getAllocated() {
        return this.allocated;
    }
}
