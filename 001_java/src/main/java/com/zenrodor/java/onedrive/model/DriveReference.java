/*
 * Jackson holder carrying only the "driveId" of the drive an item belongs to.
 */
package com.zenrodor.java.onedrive.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DriveReference {

    @JsonProperty("driveId")
    private String driveId;

    public String getDriveId() {
        return this.driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }
}
