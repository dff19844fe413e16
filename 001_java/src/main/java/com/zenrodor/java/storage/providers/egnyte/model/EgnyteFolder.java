/*
 * Jackson model of an Egnyte folder listing (fs/<path>): the folder and its sub folders
 * and files.
 */
package com.zenrodor.java.storage.providers.egnyte.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EgnyteFolder {

    @JsonProperty("is_folder")
    private boolean folder;

    @JsonProperty("folder_id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("path")
    private String path;

    @JsonProperty("folders")
    private List<EgnyteFolder> folders;

    @JsonProperty("files")
    private List<EgnyteItem> files;

    public boolean isFolder() {
        return this.folder;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public List<EgnyteFolder> getFolders() {
        return this.folders;
    }

    public List<EgnyteItem> getFiles() {
        return this.files;
    }
}
