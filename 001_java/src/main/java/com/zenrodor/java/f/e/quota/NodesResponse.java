/*
 * Jackson model of an Amazon Cloud Drive node list page (data, nextToken).
 */
package com.zenrodor.java.f.e.quota;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrodor.java.storage.provider.amazon.model.Node;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NodesResponse {

    @JsonProperty("data")
    private Node[] data;

    @JsonProperty("nextToken")
    private String nextToken;

    @JsonProperty("count")
    private long count;

    public Node[] getData() {
        return this.data;
    }

    public String getNextToken() {
        return this.nextToken;
    }

    public long getCount() {
        return this.count;
    }
}
