/*
 * Jackson model of a SharePoint site of Microsoft Graph (sites/root, sites/{id}/sites) with its
 * expanded document library drive.
 */
package com.zenrodor.java.api.implementation.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrodor.java.onedrive.model.Drive;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Site {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("displayName")
    private String displayName;

    @JsonProperty("webUrl")
    private String webUrl;

    @JsonProperty("drive")
    private Drive drive;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getWebUrl() {
        return this.webUrl;
    }

    public Drive getDrive() {
        return this.drive;
    }
}
