/*
 * Jackson holder for a drive's owner, reading the nested "user" object into an Identity.
 */
package com.zenrodor.java.onedrive.model;


import com.fasterxml.jackson.annotation.JsonProperty;

public class Owner {

    @JsonProperty("user")
    private Identity user;

    public Identity getUser() {
        return this.user;
    }

    public void setUser(Identity user) {
        this.user = user;
    }
}
