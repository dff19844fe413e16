package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing the type of an account (the type is the tag of this model)
 */
public class AccountType {

    /**
     * the type of the account
     */
    @JsonProperty(".tag")
    private String tag;

    /**
     * returns the type as string
     * 
     * @return The type as string
     */
    public String getTag() {
        return tag;
    }
}
