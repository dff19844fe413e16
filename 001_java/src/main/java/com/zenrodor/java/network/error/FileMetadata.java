/*
 * Jackson model of a HiDrive 2.1 file or directory (file, dir, meta replies): path, type
 * ("file" or "dir"), size, creation and modification time in seconds, and the members of a dir.
 */
package com.zenrodor.java.network.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileMetadata {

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
    private List<FileMetadata> members;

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

    public List<FileMetadata> getMembers() {
        return this.members;
    }
}
