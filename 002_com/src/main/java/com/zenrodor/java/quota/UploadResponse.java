/*
 * Jackson model of the Amazon Cloud Drive upload reply: the created node.
 */
package com.zenrodor.java.quota;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadResponse {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("kind")
    private String kind;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getKind() {
        return this.kind;
    }
}
