/*
 * Jackson model of an Egnyte file entry (fs listing, fs metadata).
 */
package com.zenrodor.java.storage.providers.egnyte.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EgnyteItem {

    @JsonProperty("is_folder")
    private boolean folder;

    @JsonProperty("entry_id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("size")
    private long size;

    @JsonProperty("last_modified")
    private String lastModified;

    @JsonProperty("checksum")
    private String checksum;

    public boolean isFolder() {
        return this.folder;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public String getChecksum() {
        return this.checksum;
    }
}
