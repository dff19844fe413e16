/*
 * Jackson model of the hubiC account usage (account/usage).
 */
package com.zenrodor.java.storage.provider.hubic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HubicUsage {

    @JsonProperty("quota")
    private long quota;

    @JsonProperty("used")
    private long used;

    public long getQuota() {
        return this.quota;
    }

    public long getUsed() {
        return this.used;
    }
}
