/*
 * Bundles the cache that produced a store operation, the path where the item now sits in the
 * cache, and the items evicted to make room for it.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.util.List;

public class CopyResult {

    final CacheBase owner;
    private String path;
    private List<MobileLocationItem> items;

    /**
     * path is null when copy or move found nothing to store.
     */
    public CopyResult(CacheBase owner, String path, List items) {
        this.owner = owner;
        this.path = path;
        this.items = items;
    }

    /**
     * Path in local storage where the item has been cached
     *
     * @return
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Items which have been evicted to free up space for the cache to store item
     *
     * @return
     */
    public List<MobileLocationItem> getItems() {
        return this.items;
    }

}
