/*
 * The listing of one folder of a mobile location as the tasks change it: forDirectory names the
 * folder by its item id, removeItem builds the change that takes an item out of that listing (the
 * FolderChildrenEvent the browser and the walkers follow), which a task then publishes through
 * addChange.
 */
package com.zenrodor.java.mobile.cache.listing.directory;

import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.mobile.MobileLocationItem;

public final class DirectoryCache {

    private final String directoryId;

    private DirectoryCache(String directoryId) {
        this.directoryId = directoryId;
    }

    public static DirectoryCache forDirectory(String directoryId) {
        return new DirectoryCache(directoryId);
    }

    /**
     * The change that drops the item from this folder's listing; it carries the item's id.
     */
    public FolderChildrenEvent removeItem(MobileLocationItem item) {
        return FolderChildrenEvent.of(this.directoryId).setId(item);
    }
}
