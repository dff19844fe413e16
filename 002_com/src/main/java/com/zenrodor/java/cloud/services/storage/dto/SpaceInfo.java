/*
 * Holds a free-space count that Jackson maps to and from the JSON key freeSpace, starting at zero.
 */
package com.zenrodor.java.cloud.services.storage.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SpaceInfo {

    @JsonProperty("freeSpace")
    private long freeSpace;

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }
}
