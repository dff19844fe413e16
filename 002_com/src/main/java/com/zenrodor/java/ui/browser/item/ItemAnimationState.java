/*
 * Tells a view which BrowserItem change still awaits animation.
 */
package com.zenrodor.java.ui.browser.item;

public enum ItemAnimationState {
	FINISHED,
	PENDING_SELECT,
	PENDING_CUT,
	PENDING_ENABLE
}
