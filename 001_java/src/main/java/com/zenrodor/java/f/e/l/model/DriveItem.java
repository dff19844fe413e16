/*
 * Jackson model of a OneDrive / Microsoft Graph driveItem: the facets "file" and "folder"
 * tell the kind, "remoteItem" points at an item shared from another drive.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveItem {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("size")
    private long size;

    @JsonProperty("createdDateTime")
    private String createdDateTime;

    @JsonProperty("lastModifiedDateTime")
    private String lastModifiedDateTime;

    @JsonProperty("webUrl")
    private String url;

    @JsonProperty("file")
    private Object file;

    @JsonProperty("folder")
    private Object folder;

    @JsonProperty("parentReference")
    private DriveReference parentReference;

    @JsonProperty("remoteItem")
    private DriveItem remoteItem;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    public String getCreatedDateTime() {
        return this.createdDateTime;
    }

    public String getLastModifiedDateTime() {
        return this.lastModifiedDateTime;
    }

    public String getUrl() {
        return this.url;
    }

    public Object getFile() {
        return this.file;
    }

    public Object getFolder() {
        return this.folder;
    }

    public DriveReference getParentReference() {
        return this.parentReference;
    }

    public DriveItem getRemoteItem() {
        return this.remoteItem;
    }
}
