package com.zenrodor.java.f.e.e.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FileEntry {

    @JsonProperty("is_folder")
    private boolean isFolder;

    @JsonProperty("entry_id")
    private String id;

    @JsonProperty("checksum")
    private String checksum;

    @JsonProperty("last_modified")
    private String lastModified;

    @JsonProperty("uploaded_by")
    private String uploadedBy;

    @JsonProperty("size")
    private long size;

    @JsonProperty("name")
    private String name;

    @JsonProperty("versions")
    private List<FileEntry> versions;

    /**
     * @return Whether entry is a folder or a file.
     */
    public boolean isFolder() {
        return this.isFolder;
    }

    /**
     * @return Unique identifier of file entry.
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return Checksum of the entry.
     */
    public String getChecksum() {
        return this.checksum;
    }

    /**
     * @return Last modified date.
     */
    public String getLastModified() {
        return this.lastModified;
    }

    public String getUploadedBy() {
        return this.uploadedBy;
    }

    /**
     * @return Size of the entry.
     */
    public long getSize() {
        return this.size;
    }

    /**
     * @return Name of the entry.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return Versions of the entry.
     */
    public List<FileEntry> getVersions() {
        return this.versions;
    }

}
