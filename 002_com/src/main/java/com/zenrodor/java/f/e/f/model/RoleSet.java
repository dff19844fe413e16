/*
 * Binds one primary role and an array of additional role names from JSON. A missing
 * additionalRoles key leaves the array null rather than empty, so callers iterating it must check
 * for null first.
 */
package com.zenrodor.java.f.e.f.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RoleSet {
    @JsonProperty("primaryRole")
    private String primaryRole;
    @JsonProperty("additionalRoles")
    private String[] additionalRoles;

    public String getPrimaryRole() {
        return primaryRole;
    }

    public void setPrimaryRole(String primaryRole) {
        this.primaryRole = primaryRole;
    }

    public String[] getAdditionalRoles() {
        return additionalRoles;
    }

    public void setAdditionalRoles(String[] additionalRoles) {
        this.additionalRoles = additionalRoles;
    }
}
