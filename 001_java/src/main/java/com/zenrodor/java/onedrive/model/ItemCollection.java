/*
 * Jackson wrapper for a set of items whose JSON "value" array becomes a list of Item objects.
 */
package com.zenrodor.java.onedrive.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ItemCollection {

    @JsonProperty("value")
    private List<Item> value;

    public List<Item> getValue() {
        return this.value;
    }

    public void setValue(List<Item> value) {
        this.value = value;
    }
}
