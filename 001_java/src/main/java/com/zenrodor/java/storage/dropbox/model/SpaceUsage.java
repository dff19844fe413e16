/*
 * Jackson binding for storage use: used as a long that stays 0 when absent, and the allocation as
 * a nested SpaceAllocation.
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SpaceUsage {
    @JsonProperty("used")
    private long used;
    @JsonProperty("allocation")
    private SpaceAllocation allocation;

    public long getUsed() {
        return this.used;
    }

    public SpaceAllocation getAllocation() {
        return this.allocation;
    }
}
