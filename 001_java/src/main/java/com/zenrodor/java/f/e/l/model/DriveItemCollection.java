/*
 * Jackson model of one page of driveItems (children listing) with the link to the next page.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveItemCollection {

    @JsonProperty("value")
    private List<DriveItem> value;

    @JsonProperty("@odata.nextLink")
    private String nextLink;

    public List<DriveItem> getValue() {
        return this.value;
    }

    public String getNextLink() {
        return this.nextLink;
    }
}
