/*
 * Jackson model of one entry of the HiDrive 2.1 zone reply (path, quota, available, used).
 */
package com.zenrodor.java.cloud.services.hidrive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoneResponse {

    @JsonProperty("path")
    private String name;

    @JsonProperty("quota")
    private String quota;

    @JsonProperty("available")
    private long available;

    @JsonProperty("used")
    private long used;

    public String getName() {
        return this.name;
    }

    public String getQuota() {
        return this.quota;
    }

    public long getAvailable() {
        return this.available;
    }

    public long getUsed() {
        return this.used;
    }
}
