/*
 * Jackson model of a HiDrive 2.1 file or directory (file, dir, meta replies) as 002's
 * operator reads it; times in seconds.
 */
package com.zenrodor.java.cloud.services.hidrive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataResponse {

    @JsonProperty("path")
    private String path;

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    @JsonProperty("size")
    private long size;

    @JsonProperty("ctime")
    private long created;

    @JsonProperty("mtime")
    private long modified;

    @JsonProperty("id")
    private String id;

    @JsonProperty("members")
    private List<MetadataResponse> members;

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public long getSize() {
        return this.size;
    }

    public long getCreated() {
        return this.created;
    }

    public long getModified() {
        return this.modified;
    }

    public String getId() {
        return this.id;
    }

    public List<MetadataResponse> getMembers() {
        return this.members;
    }
}
