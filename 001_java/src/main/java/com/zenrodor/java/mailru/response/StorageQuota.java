/*
 * Jackson model of the "storageQuota" object of the Google Drive v3 "about" reply; the
 * figures come as decimal strings and are read as numbers.
 */
package com.zenrodor.java.mailru.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageQuota {

    @JsonProperty("limit")
    private long limit;

    @JsonProperty("usage")
    private long usage;

    @JsonProperty("usageInDrive")
    private long usageInDrive;

    @JsonProperty("usageInDriveTrash")
    private long usageInDriveTrash;

    public long getLimit() {
        return this.limit;
    }

    public long getUsage() {
        return this.usage;
    }

    public long getUsageInDrive() {
        return this.usageInDrive;
    }

    public long getUsageInDriveTrash() {
        return this.usageInDriveTrash;
    }
}
