/*
 * Jackson model of the "_embedded" list of a Yandex Disk folder resource: one page of
 * items and the total count.
 */
package com.zenrodor.java.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrodor.java.storage.operator.yandex.model.ResourceItem;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddedResources {

    @JsonProperty("items")
    private ResourceItem[] items;

    @JsonProperty("total")
    private int total;

    @JsonProperty("limit")
    private int limit;

    @JsonProperty("offset")
    private int offset;

    @JsonProperty("path")
    private String path;

    public ResourceItem[] getItems() {
        return this.items;
    }

    public int getTotal() {
        return this.total;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getOffset() {
        return this.offset;
    }

    public String getPath() {
        return this.path;
    }
}
