/*
 * The update server's answer: the newest version, the URL to fetch it from and the signature of
 * that download. UpdateUtils reads it from the JSON {version, url, signature} and offers it only
 * when all three are present.
 */
package com.zenrodor.java.ui.util.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {

    @JsonProperty("version")
    private String version;

    @JsonProperty("url")
    private String url;

    @JsonProperty("signature")
    private String signature;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getSignature() {
        return signature;
    }
}
