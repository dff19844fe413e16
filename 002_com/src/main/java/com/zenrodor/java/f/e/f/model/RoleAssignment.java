/*
 * Binds a type string and an array of RoleSet entries from JSON; the getter and setter hand back
 * and store the array reference itself.
 */
package com.zenrodor.java.f.e.f.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RoleAssignment {
    @JsonProperty("type")
    private String type;
    @JsonProperty("roleSets")
    private RoleSet[] roleSets;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RoleSet[] getRoleSets() {
        return roleSets;
    }

    public void setRoleSets(RoleSet[] roleSets) {
        this.roleSets = roleSets;
    }
}
