package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing the information of a dropbox team
 */
public class Team {

    /**
     * the unique id of this team
     */
    @JsonProperty("id")
    private String id;

    /**
     * the name of this team
     */
    @JsonProperty("name")
    private String name;

    /**
     * the sharing policies of this team
     */
    @JsonProperty("sharing_policies")
    private SharingPolicy sharingPolicies;

    /**
     * returns the id of this team
     * 
     * @return The id of this team
     */
    public String getId() {
        return id;
    }

    /**
     * returns the name of this team
     * 
     * @return The name of this team
     */
    public String getName() {
        return name;
    }

    /**
     * returns the policies of this team
     * 
     * @return The policies of this team
     */
    public SharingPolicy getSharingPolicies() {
        return sharingPolicies;
    }
}
