/*
 * Jackson model of an Amazon Cloud Drive node (file or folder); also the metadata body of
 * create, move and rename (null fields are left out).
 */
package com.zenrodor.java.storage.provider.amazon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Node {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("kind")
    private String kind;

    @JsonProperty("parents")
    private String[] parents;

    @JsonProperty("createdDate")
    private String createdDate;

    @JsonProperty("modifiedDate")
    private String modifiedDate;

    @JsonProperty("contentProperties")
    private ContentProperties contentProperties;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return this.kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String[] getParents() {
        return this.parents;
    }

    public void setParents(String[] parents) {
        this.parents = parents;
    }

    public String getCreatedDate() {
        return this.createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public ContentProperties getContentProperties() {
        return this.contentProperties;
    }

    public void setContentProperties(ContentProperties contentProperties) {
        this.contentProperties = contentProperties;
    }

    /**
     * The "contentProperties" of a file node.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContentProperties {

        @JsonProperty("size")
        private long size;

        @JsonProperty("md5")
        private String md5;

        @JsonProperty("contentType")
        private String contentType;

        public long getSize() {
            return this.size;
        }

        public String getMd5() {
            return this.md5;
        }

        public String getContentType() {
            return this.contentType;
        }
    }
}
