/*
 * Jackson model of a Google Drive v2 file resource; also the metadata body sent on create,
 * update and move (null fields are left out).
 */
package com.zenrodor.java.f.e.f.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DriveFile {

    @JsonProperty("kind")
    private String kind;

    @JsonProperty("id")
    private String id;

    @JsonProperty("selfLink")
    private String selfLink;

    @JsonProperty("title")
    private String title;

    @JsonProperty("mimeType")
    private String mimeType;

    @JsonProperty("parents")
    private DriveParentReference[] parents;

    @JsonProperty("fileSize")
    private String fileSize;

    @JsonProperty("createdDate")
    private String createdDate;

    @JsonProperty("modifiedDate")
    private String modifiedDate;

    @JsonProperty("lastViewedByMeDate")
    private String lastViewedByMeDate;

    @JsonProperty("downloadUrl")
    private String downloadUrl;

    @JsonProperty("editable")
    private Boolean editable;

    @JsonProperty("labels")
    private Labels labels;

    public String getKind() {
        return this.kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSelfLink() {
        return this.selfLink;
    }

    public void setSelfLink(String selfLink) {
        this.selfLink = selfLink;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public DriveParentReference[] getParents() {
        return this.parents;
    }

    public void setParents(DriveParentReference[] parents) {
        this.parents = parents;
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getCreatedDate() {
        return this.createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getLastViewedByMeDate() {
        return this.lastViewedByMeDate;
    }

    public void setLastViewedByMeDate(String lastViewedByMeDate) {
        this.lastViewedByMeDate = lastViewedByMeDate;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Labels getLabels() {
        return this.labels;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public boolean isEditable() {
        return this.editable != null && this.editable;
    }

    /**
     * The "labels" object of a v2 file.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Labels {

        @JsonProperty("hidden")
        private boolean hidden;

        @JsonProperty("trashed")
        private boolean trashed;

        @JsonProperty("starred")
        private boolean starred;

        public boolean isHidden() {
            return this.hidden;
        }

        public boolean isTrashed() {
            return this.trashed;
        }

        public boolean isStarred() {
            return this.starred;
        }
    }
}
