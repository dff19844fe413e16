/*
 * Jackson model of a Google Drive v2 file list page ("items").
 */
package com.zenrodor.java.f.e.f.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveFileList {

    @JsonProperty("items")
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
