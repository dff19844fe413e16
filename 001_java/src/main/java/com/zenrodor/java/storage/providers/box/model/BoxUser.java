/*
 * Jackson model of the Box 2.0 user (users/me): id, name and the space figures.
 */
package com.zenrodor.java.storage.providers.box.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoxUser {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("login")
    private String login;

    @JsonProperty("space_amount")
    private long spaceAmount;

    @JsonProperty("space_used")
    private long spaceUsed;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getLogin() {
        return this.login;
    }

    public long getSpaceAmount() {
        return this.spaceAmount;
    }

    public long getSpaceUsed() {
        return this.spaceUsed;
    }
}
