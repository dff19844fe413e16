/*
 * Jackson model of one page of driveItems (children listing) with the link to the next page.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveItemCollection {

    @JsonProperty("value")
    private DriveItem[] value;

    @JsonProperty("@odata.nextLink")
    private String nextLink;

    public DriveItem[] getValue() {
        return this.value;
    }

    public String getNextLink() {
        return this.nextLink;
    }
}
