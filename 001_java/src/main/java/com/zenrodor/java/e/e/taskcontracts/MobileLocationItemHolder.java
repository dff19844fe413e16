/*
 * Contract for tasks that expose their mobile location item, as FilesystemToApiTask does through
 * its stored field.
 */
package com.zenrodor.java.e.e.taskcontracts;

import com.zenrodor.java.mobile.MobileLocationItem;

public interface MobileLocationItemHolder {

    /**
     * @return Returns the related location item.
     */
    MobileLocationItem getMobileLocationItem();

}
