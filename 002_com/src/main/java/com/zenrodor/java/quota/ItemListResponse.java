/*
 * Jackson model of an Amazon Cloud Drive node list page (data, nextToken).
 */
package com.zenrodor.java.quota;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemListResponse {

    @JsonProperty("data")
    private NodeInfo[] data;

    @JsonProperty("nextToken")
    private String nextToken;

    @JsonProperty("count")
    private long count;

    public NodeInfo[] getData() {
        return this.data;
    }

    public String getNextToken() {
        return this.nextToken;
    }

    public long getCount() {
        return this.count;
    }
}
