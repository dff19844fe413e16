/*
 * Jackson model of a Google Drive v3 file list page.
 */
package com.zenrodor.java.storage.provider.googledrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveFileList {

    @JsonProperty("files")
    private List<DriveFile> files;

    @JsonProperty("nextPageToken")
    private String nextPageToken;

    public List<DriveFile> getFiles() {
        return this.files;
    }

    public String getNextPageToken() {
        return this.nextPageToken;
    }
}
