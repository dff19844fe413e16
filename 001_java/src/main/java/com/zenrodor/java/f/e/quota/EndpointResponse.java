/*
 * Jackson model of the Amazon Cloud Drive endpoint reply (account/endpoint).
 */
package com.zenrodor.java.f.e.quota;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointResponse {

    @JsonProperty("contentUrl")
    private String contentUrl;

    @JsonProperty("metadataUrl")
    private String metadataUrl;

    @JsonProperty("customerExists")
    private boolean customerExists;

    public String getContentUrl() {
        return this.contentUrl;
    }

    public String getMetadataUrl() {
        return this.metadataUrl;
    }

    public boolean getCustomerExists() {
        return this.customerExists;
    }
}
