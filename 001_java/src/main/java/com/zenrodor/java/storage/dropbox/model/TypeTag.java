/*
 * Binds the single JSON key named .tag and exposes its string through getTag.
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TypeTag {
    @JsonProperty(".tag")
    private String tag;

    public String getTag() {
        return this.tag;
    }
}
