/*
 * The items a bulk task works through (a folder snapshot: the folder first, then everything below
 * it); AbstractBulkSnapshotIterable is one.
 */
package com.zenrodor.java.mobilelocation.data.config;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.List;

public interface TaskConfig {
    List<MobileLocationItem> getItems();
}
