package com.zenrodor.java.storage.services.dropbox.model;
import com.zenrodor.java.storage.providers.dropbox.model.Metadata;


import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * model representing the result of the rest call "list_folder" of the core api of dropbox (cursor, has_more flag and entries)
 */
public class ListFolderResult {

    /**
     * the cursor of this result
     */
    @JsonProperty("cursor")
    private String cursor;

    /**
     * whether more entries are available
     */
    @JsonProperty("has_more")
    private boolean hasMore;

    /**
     * list of entries in the folder
     */
    @JsonProperty("entries")
    private List<Metadata> entries;

    /**
     * returns the cursor of this result
     * 
     * @return The cursor
     */
    public String getCursor() {
        return cursor;
    }

    /**
     * returns whether more entries are available
     * 
     * @return True if more entries are available
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * returns the list of entries found for this folder
     * 
     * @return The entries of this folder
     */
    public List<Metadata> getEntries() {
        return entries;
    }
}
