/*
 * Jackson binding for one page of a folder listing: the Metadata entries together with a cursor
 * string and the has_more flag. hasMore is false and entries is null when their keys are absent.
 */
package com.zenrodor.java.storage.dropbox.model;
import com.zenrodor.java.storage.providers.dropbox.model.Metadata;


import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ListFolderResult {
    @JsonProperty("cursor")
    private String cursor;
    @JsonProperty("has_more")
    private boolean hasMore;
    @JsonProperty("entries")
    private List<Metadata> entries;

    public String getCursor() {
        return this.cursor;
    }

    public boolean hasMore() {
        return this.hasMore;
    }

    public List<Metadata> getEntries() {
        return this.entries;
    }
}
