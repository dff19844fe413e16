/*
 * Jackson model of the Egnyte upload reply (fs-content): the entry id and checksum of the
 * stored file.
 */
package com.zenrodor.java.f.e.e.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadResponse {

    @JsonProperty("entry_id")
    private String id;

    @JsonProperty("group_id")
    private String groupId;

    @JsonProperty("checksum")
    private String checksum;

    public String getId() {
        return this.id;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getChecksum() {
        return this.checksum;
    }
}
