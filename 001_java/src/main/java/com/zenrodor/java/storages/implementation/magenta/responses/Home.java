/*
 * Jackson model of the MagentaCLOUD user (HiDrive 2.1 user/me): the home directory.
 */
package com.zenrodor.java.storages.implementation.magenta.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Home {

    @JsonProperty("alias")
    private String alias;

    @JsonProperty("home")
    private String home;

    public String getAlias() {
        return this.alias;
    }

    public String getHome() {
        return this.home;
    }
}
