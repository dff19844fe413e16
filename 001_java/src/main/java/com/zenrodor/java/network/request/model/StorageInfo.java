/*
 * Carries the long free-space value Jackson maps from JSON "freeSpace", readable and settable.
 */
package com.zenrodor.java.network.request.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

public class StorageInfo {
    @Getter @Setter
    @JsonProperty("freeSpace")
    private long freeSpace;
}
