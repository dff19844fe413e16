/*
 * Jackson model of a SharePoint REST (odata=verbose) entry: a search result cell (Key,
 * Value) or a web of the webs listing (Title, Url).
 */
package com.zenrodor.java.storage.providers.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointEntry {

    @JsonProperty("Key")
    private String key;

    @JsonProperty("Value")
    private String value;

    @JsonProperty("ValueType")
    private String valueType;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("Url")
    private String url;

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public String getValueType() {
        return this.valueType;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }
}
