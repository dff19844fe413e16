/*
 * Enumerates the two kinds of file browser, DETAIL and ICON.
 */
package com.zenrodor.java.ui.controller.browser;

public enum FileBrowserType {
	DETAIL, ICON
}
