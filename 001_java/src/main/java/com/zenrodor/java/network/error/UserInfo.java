/*
 * Jackson model of the HiDrive 2.1 user (user/me): alias, home directory and language.
 */
package com.zenrodor.java.network.error;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo {

    @JsonProperty("alias")
    private String alias;

    @JsonProperty("home")
    private String home;

    @JsonProperty("language")
    private String language;

    @JsonProperty("email")
    private String email;

    public String getAlias() {
        return this.alias;
    }

    public String getHome() {
        return this.home;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getEmail() {
        return this.email;
    }
}
