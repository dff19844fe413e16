package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing the current upload session of a file/folder
 */
public class UploadSession {

    /**
     * the unique id of this session
     */
    @JsonProperty("upload_id")
    private String uploadId;

    /**
     * the offset of bytes inside the session
     */
    @JsonProperty("offset")
    private long offset;

    /**
     * the expiration timestamp of this session
     */
    @JsonProperty("expires")
    private String expires;

    /**
     * the path on dropbox where the file will be uploaded
     */
    @JsonProperty("path")
    private String path;

    /**
     * returns the id
     * 
     * @return The id
     */
    public String getUploadId() {
        return uploadId;
    }

    /**
     * returns the offset
     * 
     * @return The offset
     */
    public long getOffset() {
        return offset;
    }

    /**
     * return the expiration timestamp
     * 
     * @return The expiration timestamp
     */
    public String getExpires() {
        return expires;
    }

    /**
     * returns the upload path
     * 
     * @return The upload path
     */
    public String getPath() {
        return path;
    }

    /**
     * sets the upload path
     * 
     * @param path
     *            The path to set
     */
    public void setPath(String path) {
        this.path = path;
    }
}
