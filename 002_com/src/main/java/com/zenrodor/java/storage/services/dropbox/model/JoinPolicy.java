package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing the shared folder join policy of a team
 */
public class JoinPolicy {

    /**
     * indicator for the join policy
     */
    @JsonProperty(".tag")
    private String tag;

    /**
     * returns the join policy tag
     * 
     * @return The join policy tag
     */
    public String getTag() {
        return tag;
    }
}
