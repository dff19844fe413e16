/*
 * Jackson data holder for one drive in a drive listing: its id, display name, kind, owner and
 * quota, each bound to the JSON key of the same name and exposed through plain getters and
 * setters.
 */
package com.zenrodor.java.onedrive.model;
import com.zenrodor.java.f.e.l.model.Quota;


import com.fasterxml.jackson.annotation.JsonProperty;

public class Drive {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    /**
     * Read into the DriveType enum, so by default the JSON value has to match one of its constant
     * names exactly.
     */
    @JsonProperty("driveType")
    private DriveType driveType;

    @JsonProperty("owner")
    private Owner owner;

    @JsonProperty("quota")
    private Quota quota;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DriveType getDriveType() {
        return this.driveType;
    }

    public void setDriveType(DriveType driveType) {
        this.driveType = driveType;
    }

    public Owner getOwner() {
        return this.owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public Quota getQuota() {
        return this.quota;
    }

    public void setQuota(Quota quota) {
        this.quota = quota;
    }
}
