/*
 * Keys each copy by a hash of parent id, id, file name, size and modification time, plus the
 * display name. A change to any of these gives a new key, so a stale copy is never found.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.io.File;

public class PresentationCache extends CacheBase {
    public PresentationCache(MobileLocation mobileLocation) {
        super(CacheType.PRESENTATION, mobileLocation);
    }

    @Override
    protected String computeKey(MobileLocationItem item) {
        String keyBase = item.getParentId() + item.getId() + item.getFileName() + item.getFileSize() + item.getLastModified();
        return String.valueOf(keyBase.hashCode()) + File.separator + item.getDisplayName();
    }
}
