/*
 * Jackson model of a Google Drive v3 team drive list page.
 */
package com.zenrodor.java.api.providers.googledrive.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamDriveList {

    @JsonProperty("teamDrives")
    private TeamDrive[] teamDrives;

    @JsonProperty("nextPageToken")
    private String nextPageToken;

    public TeamDrive[] getTeamDrives() {
        return this.teamDrives;
    }

    public String getNextPageToken() {
        return this.nextPageToken;
    }
}
