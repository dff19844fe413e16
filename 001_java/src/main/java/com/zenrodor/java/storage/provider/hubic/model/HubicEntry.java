/*
 * Jackson model of an entry of a Swift container listing (format=json with a delimiter): an
 * object or, for a pseudo folder, only "subdir".
 */
package com.zenrodor.java.storage.provider.hubic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HubicEntry {

    @JsonProperty("name")
    private String name;

    @JsonProperty("subdir")
    private String subdir;

    @JsonProperty("bytes")
    private long bytes;

    @JsonProperty("content_type")
    private String contentType;

    @JsonProperty("last_modified")
    private String lastModified;

    @JsonProperty("hash")
    private String hash;

    public String getName() {
        return this.name;
    }

    public String getSubdir() {
        return this.subdir;
    }

    public long getBytes() {
        return this.bytes;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public String getHash() {
        return this.hash;
    }
}
