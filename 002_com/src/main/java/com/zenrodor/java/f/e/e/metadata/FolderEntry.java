package com.zenrodor.java.f.e.e.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FolderEntry {

    @JsonProperty("name")
    private String name;

    @JsonProperty("is_folder")
    private boolean isFolder;

    @JsonProperty("folder_id")
    private String id;

    @JsonProperty("folders")
    private List<FolderEntry> folders;

    @JsonProperty("files")
    private List<FileEntry> files;

    /**
     * @return Name of folder.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return Whether entry is a folder or a file.
     */
    public boolean isFolder() {
        return this.isFolder;
    }

    /**
     * @return Unique identifier of folder.
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return A list of information about all folders inside the folder.
     */
    public List<FolderEntry> getFolders() {
        return this.folders;
    }

    /**
     * @return A list of information about all files inside the folder.
     */
    public List<FileEntry> getFiles() {
        return this.files;
    }

}
