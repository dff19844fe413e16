/*
 * Jackson model of a Google Drive v3 file list page.
 */
package com.zenrodor.java.storage.provider.googledrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveFileList {

    @JsonProperty("files")
    private DriveFile[] files;

    @JsonProperty("nextPageToken")
    private String nextPageToken;

    public DriveFile[] getFiles() {
        return this.files;
    }

    public String getNextPageToken() {
        return this.nextPageToken;
    }
}
