/*
 * Jackson model of an Orange cloud v1 folder (folders/{id}) with its sub folders and files.
 */
package com.zenrodor.java.storage.provider.orange.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderEntry {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("parentId")
    private String parentId;

    @JsonProperty("subfolders")
    private List<FolderEntry> subFolders;

    @JsonProperty("files")
    private List<FileEntry> files;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getParentId() {
        return this.parentId;
    }

    public List<FolderEntry> getSubFolders() {
        return this.subFolders;
    }

    public List<FileEntry> getFiles() {
        return this.files;
    }
}
