/*
 * Contract for tasks tied to a single directory item; ParentedTask uses it to pick the item to
 * update.
 */
package com.zenrodor.java.e.e.taskcontracts;

import com.zenrodor.java.mobile.MobileLocationItem;

public interface DirectoryTask {

    /**
     * @return Returns the related directory as an item.
     */
    MobileLocationItem getItem();

    /**
     * @return the same directory under the name the folder download tasks give it.
     */
    default MobileLocationItem getRootItem() {
        return getItem();
    }

    /** The activity list's name for getItem: the folder the task works on. */
    default MobileLocationItem getDestinationDirectory() {
        return getItem();
    }
}
