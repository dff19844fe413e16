/*
 * Supplies one MobileLocationItem to callers through getItem.
 */
package com.zenrodor.java.task.core.callback;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

public interface ItemSource {
	MobileLocationItem getItem();
}
