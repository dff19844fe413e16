/*
 * Jackson model of a Box 2.0 item collection (folder items, upload reply): one page of
 * entries and the total count.
 */
package com.zenrodor.java.storage.providers.box.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemList {

    @JsonProperty("entries")
    private BoxItem[] entries;

    @JsonProperty("total_count")
    private long totalCount;

    @JsonProperty("offset")
    private long offset;

    @JsonProperty("limit")
    private long limit;

    public BoxItem[] getEntries() {
        return this.entries;
    }

    public long getTotalCount() {
        return this.totalCount;
    }

    public long getOffset() {
        return this.offset;
    }

    public long getLimit() {
        return this.limit;
    }
}
