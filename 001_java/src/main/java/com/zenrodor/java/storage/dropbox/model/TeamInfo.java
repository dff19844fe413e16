/*
 * Jackson binding for a team's id and name plus its nested sharing_policies object. AccountInfo
 * holds one in its team field.
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TeamInfo {
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("sharing_policies")
    private SharingPolicies sharingPolicies;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public SharingPolicies getSharingPolicies() {
        return this.sharingPolicies;
    }
}
