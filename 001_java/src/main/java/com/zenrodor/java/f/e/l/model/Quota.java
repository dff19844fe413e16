/*
 * Jackson model of the "quota" object of a OneDrive / Graph drive.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Quota {

    @JsonProperty("total")
    private long total;

    @JsonProperty("used")
    private long used;

    @JsonProperty("remaining")
    private long remaining;

    @JsonProperty("deleted")
    private long deleted;

    @JsonProperty("state")
    private String state;

    public long getTotal() {
        return this.total;
    }

    public long getUsed() {
        return this.used;
    }

    public long getRemaining() {
        return this.remaining;
    }

    public long getDeleted() {
        return this.deleted;
    }

    public String getState() {
        return this.state;
    }
}
