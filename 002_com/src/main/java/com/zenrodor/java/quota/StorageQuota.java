/*
 * A Jackson-mapped bean holding a storage account's quota figures: the quota value, the available
 * bytes, and the last-calculated date kept as a string.
 */
package com.zenrodor.java.quota;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes the quota status
 */
public class StorageQuota {

    /**
     * Bytes on the cloud
     */
    @JsonProperty("quota")
    private long quota;

    /**
     * Date when the quota was last calculated
     */
    @JsonProperty("lastCalculated")
    private String lastCalculated;

    /**
     * Available bytes
     */
    @JsonProperty("available")
    private long available;

    public long getQuota() {
        return quota;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public String getLastCalculated() {
        return lastCalculated;
    }

    /**
     * The date is stored exactly as received, with no parsing or format check.
     */
    public void setLastCalculated(String lastCalculated) {
        this.lastCalculated = lastCalculated;
    }

    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }

}
