/*
 * Jackson model of a Dropbox API v2 file or folder metadata entry (files/get_metadata,
 * list_folder entries, upload_session/finish); ".tag" tells file from folder.
 */
package com.zenrodor.java.storage.providers.dropbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata {

    @JsonProperty(".tag")
    private String tag;

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("path_lower")
    private String pathLower;

    @JsonProperty("path_display")
    private String pathDisplay;

    @JsonProperty("client_modified")
    private String clientModified;

    @JsonProperty("server_modified")
    private String serverModified;

    @JsonProperty("rev")
    private String rev;

    @JsonProperty("size")
    private long size;

    public String getTag() {
        return this.tag;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getPathLower() {
        return this.pathLower;
    }

    public String getPathDisplay() {
        return this.pathDisplay;
    }

    public String getClientModified() {
        return this.clientModified;
    }

    public String getServerModified() {
        return this.serverModified;
    }

    public String getRev() {
        return this.rev;
    }

    public long getSize() {
        return this.size;
    }
}
