/*
 * Jackson-bound holder for storage quota figures: quota and available as longs and lastCalculated
 * as an unparsed string, each mapped to the JSON property of the same name; missing properties
 * keep 0 or null.
 */
package com.zenrodor.java.f.e.quota;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StorageQuota {

    @JsonProperty("quota")
    private long quota;

    @JsonProperty("lastCalculated")
    private String lastCalculated;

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
