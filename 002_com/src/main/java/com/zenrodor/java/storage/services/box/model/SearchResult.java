package com.zenrodor.java.storage.services.box.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * represents the info about search
 */
public class SearchResult {
    /**
     * total count
     */
    @JsonProperty("total_count")
    private int totalCount;

    /**
     * entries
     */
    @JsonProperty("entries")
    private SearchEntry[] entries;

    /**
     * offset
     */
    @JsonProperty("offset")
    private int offset;

    /**
     * limit
     */
    @JsonProperty("limit")
    private int limit;

    /**
     * order
     */
    @JsonProperty("order")
    private SearchOrder[] order;

    /**
     * Getter
     * 
     * @return The total count
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Setter
     * 
     * @param totalCount
     *            The total count
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Getter
     * 
     * @return The entries
     */
    public SearchEntry[] getEntries() {
        return entries;
    }

    /**
     * Setter
     * 
     * @param entries
     *            The entries to set
     */
    public void setEntries(SearchEntry[] entries) {
        this.entries = entries;
    }

    /**
     * Getter
     * 
     * @return The offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Setter
     * 
     * @param offset
     *            The offset to set
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Getter
     * 
     * @return The limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Setter
     * 
     * @param limit
     *            The limit to set
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Getter
     * 
     * @return The order
     */
    public SearchOrder[] getOrder() {
        return order;
    }

    /**
     * Setter
     * 
     * @param order
     *            the order to set
     */
    public void setOrder(SearchOrder[] order) {
        this.order = order;
    }
}
