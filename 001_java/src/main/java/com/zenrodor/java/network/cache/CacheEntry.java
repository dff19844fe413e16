/*
 * Cached response as stored through Jackson: the ETag, the body text and the response headers.
 * Jackson builds instances through the annotated constructor. Both the headers field and the
 * constructor parameter are read with StringMapDeserializer, so stored headers come back as
 * string-to-string maps.
 */
package com.zenrodor.java.network.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

public class CacheEntry {
    @JsonProperty("etag")
    private String etag;

    @JsonProperty("contentString")
    private String contentString;

    @JsonProperty("headers")
    @JsonDeserialize(using = StringMapDeserializer.class)
    private Map<String, String> headers;

    @JsonCreator
    public CacheEntry(@JsonProperty("etag") String etag,
                      @JsonProperty("contentString") String contentString,
                      @JsonProperty("headers") @JsonDeserialize(using = StringMapDeserializer.class) Map<String, String> headers) {
        this.etag = etag;
        this.contentString = contentString;

        // A missing headers property arrives as null and is replaced here by an empty map, so
        // getHeaders never returns null.
        if (headers != null) {
            // A non-null map is kept by reference, not copied.
            this.headers = headers;
        } else {
            this.headers = new HashMap<>();
        }
    }

    public String getEtag() {
        return etag;
    }

    public String getContentString() {
        return contentString;
    }

    public String getBody() {
        return contentString;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
