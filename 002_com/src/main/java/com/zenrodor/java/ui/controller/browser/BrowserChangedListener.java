/*
 * Callback interface whose single no-argument method signals that a browser changed.
 */
package com.zenrodor.java.ui.controller.browser;

public interface BrowserChangedListener {
	public void onBrowserChanged();
}
