/*
 * Keys each upload by a hash of parent id and display name, plus the file name. The key therefore
 * stays the same when the content or size changes.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.io.File;

public class UploadCache extends CacheBase {
    public UploadCache(MobileLocation mobileLocation) {
        super(CacheType.UPLOAD, mobileLocation);
    }

    @Override
    protected String computeKey(MobileLocationItem item) {
        String keyBase = item.getParentId() + item.getDisplayName();
        return String.valueOf(keyBase.hashCode()) + File.separator + item.getFileName();
    }
}
