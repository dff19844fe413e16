/*
 * Contract for tasks that work on two items, exposed as the first item and the second item.
 */
package com.zenrodor.java.e.e.taskcontracts;

import com.zenrodor.java.mobile.MobileLocationItem;

public interface ItemPairTask {

	MobileLocationItem getFirstItem();

	MobileLocationItem getSecondItem();

	/** The activity list's name for getSecondItem: where the task puts its result. */
	default MobileLocationItem getDestinationItem() {
		return getSecondItem();
	}
}
