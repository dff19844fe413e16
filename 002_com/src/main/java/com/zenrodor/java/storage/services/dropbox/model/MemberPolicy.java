/*
 * model wrapping the ".tag" value of a shared folder member policy
 */
package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MemberPolicy {
    @JsonProperty(".tag")
    private String tag;

    public String getTag() {
        return tag;
    }
}
