/*
 * Jackson model of the "name" object of a Dropbox account.
 */
package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonName {

    @JsonProperty("given_name")
    private String givenName;

    @JsonProperty("surname")
    private String surname;

    @JsonProperty("familiar_name")
    private String familiarName;

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("abbreviated_name")
    private String abbreviatedName;

    public String getGivenName() {
        return this.givenName;
    }

    public String getSurname() {
        return this.surname;
    }

    public String getFamiliarName() {
        return this.familiarName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getAbbreviatedName() {
        return this.abbreviatedName;
    }
}
