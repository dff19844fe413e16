/*
 * Jackson binding for upload session state: upload_id, offset and expires from JSON. Unlike the
 * other models here, path also has a setter, so callers can attach or replace it after reading.
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadSession {
    @JsonProperty("upload_id")
    private String uploadId;
    @JsonProperty("offset")
    private long offset;
    @JsonProperty("expires")
    private String expires;
    @JsonProperty("path")
    private String path;

    public String getUploadId() {
        return this.uploadId;
    }

    public long getOffset() {
        return this.offset;
    }

    public String getExpires() {
        return this.expires;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
