/*
 * Jackson-bound model of a resource record. Each private field is filled from the JSON key named
 * in its @JsonProperty, and the getters only read those fields back. A getter returns null when
 * its key is absent from the payload.
 */
package com.zenrodor.java.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ResourceResponse
{
    @JsonProperty("public_key")
    private String publicKey;

    /**
     * Filled from the "_embedded" key, so nested resources arrive as an EmbeddedResources object
     * rather than as a flat value.
     */
    @JsonProperty("_embedded")
    private EmbeddedResources embedded;

    @JsonProperty("name")
    private String name;

    /**
     * Both this and modified stay raw strings; nothing here parses them into dates.
     */
    @JsonProperty("created")
    private String created;

    @JsonProperty("public_url")
    private String publicUrl;

    @JsonProperty("modified")
    private String modified;

    @JsonProperty("path")
    private String path;

    @JsonProperty("type")
    private String type;

    public String getPublicKey()
    {
        return publicKey;
    }

    public EmbeddedResources getEmbedded()
    {
        return embedded;
    }

    public String getName()
    {
        return name;
    }

    public String getCreated()
    {
        return created;
    }

    public String getPublicUrl()
    {
        return publicUrl;
    }

    public String getModified()
    {
        return modified;
    }

    public String getPath()
    {
        return path;
    }

    public String getType()
    {
        return type;
    }
}
