/*
 * Jackson wrapper for a drive listing whose JSON "value" array becomes a list of Drive objects,
 * left null if the key is absent.
 */
package com.zenrodor.java.onedrive.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DriveList {

    @JsonProperty("value")
    private List<Drive> value;

    public List<Drive> getValue() {
        return this.value;
    }

    public void setValue(List<Drive> value) {
        this.value = value;
    }
}
