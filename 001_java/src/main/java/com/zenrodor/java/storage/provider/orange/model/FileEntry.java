/*
 * Jackson model of an Orange cloud v1 file (files/{id}, folder listing).
 */
package com.zenrodor.java.storage.provider.orange.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileEntry {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("size")
    private long size;

    @JsonProperty("creationDate")
    private String creationDate;

    @JsonProperty("lastUpdateDate")
    private String lastUpdateDate;

    @JsonProperty("downloadUrl")
    private String downloadUrl;

    @JsonProperty("parentId")
    private String parentId;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    public String getCreationDate() {
        return this.creationDate;
    }

    public String getLastUpdateDate() {
        return this.lastUpdateDate;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getParentId() {
        return this.parentId;
    }
}
