/*
 * Read-only user profile bound by Jackson: the id, real_name and default_email keys fill private
 * fields, which the getters return unchanged, or null when a key is absent.
 */
package com.zenrodor.java.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserProfile
{
    @JsonProperty("id")
    private String id;

    @JsonProperty("real_name")
    private String realName;

    @JsonProperty("default_email")
    private String defaultEmail;

    public String getId()
    {
        return this.id;
    }

    public String getRealName()
    {
        return this.realName;
    }

    public String getDefaultEmail()
    {
        return this.defaultEmail;
    }
}
