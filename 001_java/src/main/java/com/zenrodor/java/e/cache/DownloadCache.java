/*
 * Download cache whose key changes whenever an item's parent, id, name, size or modification time
 * changes, so an edited file misses its old entry.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;

public class DownloadCache extends CacheBase {

    public DownloadCache(MobileLocation mobileLocation) {
        super(CacheType.DOWNLOAD, mobileLocation);
    }

    /**
     * Computes a simple key from item information
     *
     * @return
     */
    @Override
    protected String computeKey(MobileLocationItem item) {
        // The fields are concatenated and reduced to String.hashCode, kept as its decimal text,
        // which can be negative.
        String key = item.getParentId() + item.getId() + item.getFileName() + item.getFileSize() + item.getLastModified();
        return String.valueOf(key.hashCode());
    }
}
