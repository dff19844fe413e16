package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing the information about the allocation of a dropbox account
 */
public class Allocation {

    /**
     * the association of this allocation reference
     */
    @JsonProperty(".tag")
    private String tag;

    /**
     * the number of allocated bytes
     */
    @JsonProperty("allocated")
    private long allocated;

    /**
     * returns the association of this allocation reference
     * 
     * @return The association of this allocation reference
     */
    public String getTag() {
        return tag;
    }

    /**
     * returns the number of allocated bytes
     * 
     * @return The number of allocated bytes
     */
    public long getAllocated() {
        return allocated;
    }
}
