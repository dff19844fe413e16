/*
 * Tags passed to listeners, each naming which BrowserItem property changed.
 */
package com.zenrodor.java.ui.lambdas;

/**
 * enumeration for browser-item property changes
 */
public enum ItemChange {
	SELECTED,
	CUT,
	TASK,
	ENABLED,
	ITEM,
	OFFLINE_AVAILABLE
}
