/*
 * Jackson model of the hubiC credentials reply (account/credentials): the Swift token, the
 * Swift endpoint and when they expire.
 */
package com.zenrodor.java.storage.provider.hubic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenStackCredentials {

    @JsonProperty("token")
    private String token;

    @JsonProperty("endpoint")
    private String endpoint;

    @JsonProperty("expires")
    private String expires;

    public String getToken() {
        return this.token;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public String getExpires() {
        return this.expires;
    }
}
