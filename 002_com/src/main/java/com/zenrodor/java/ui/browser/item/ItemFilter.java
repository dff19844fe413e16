/*
 * Chooses which entries pass: ALL passes folders and files, NONE neither.
 */
package com.zenrodor.java.ui.browser.item;

public enum ItemFilter {
	ALL, FILES, FOLDERS, NONE;
	
	public final boolean isFoldersActive() {
        return this == ALL || this == FOLDERS;
    }

    public final boolean isFilesActive() {
        return this == ALL || this == FILES;
    }
}
