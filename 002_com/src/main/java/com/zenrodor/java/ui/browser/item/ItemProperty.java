/*
 * Names the BrowserItem property a change notification concerns.
 */
package com.zenrodor.java.ui.browser.item;

public enum ItemProperty {
	SELECTED,
	CUT,
	TASK,
	ENABLED,
	ITEM, OFFLINE_AVAILABLE
}
