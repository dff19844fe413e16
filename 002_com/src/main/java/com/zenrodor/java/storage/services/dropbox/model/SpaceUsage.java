package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing the usage of space of a dropbox account
 */
public class SpaceUsage {

    /**
     * the used space
     */
    @JsonProperty("used")
    private long used;

    /**
     * information about the allocation
     */
    @JsonProperty("allocation")
    private Allocation allocation;

    /**
     * returns the used space
     * 
     * @return The used space
     */
    public long getUsed() {
        return used;
    }

    /**
     * returns the allocation information
     * 
     * @return The allocation information
     */
    public Allocation getAllocation() {
        return allocation;
    }
}
