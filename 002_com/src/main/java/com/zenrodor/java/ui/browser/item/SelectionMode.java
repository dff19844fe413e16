/*
 * Chooses which entries may be selected: ALL allows folders and files, NONE neither.
 */
package com.zenrodor.java.ui.browser.item;

public enum SelectionMode {
	ALL, FILES, FOLDERS, NONE;
	
	public final boolean isFoldersSelectable() {
        return this == ALL || this == FOLDERS;
    }

    public final boolean isFilesSelectable() {
        return this == ALL || this == FILES;
    }
}
