/*
 * Wraps one item in a RENAME batch; the target name stays null until setNewName.
 */
package com.zenrodor.java.ui.browser.item;

public class RenameTask extends ItemBatch {
	private String newName;

	public RenameTask(BrowserItem item) {
		super(item, ItemAction.RENAME);
	}

	public void setNewName(String name) {
		this.newName = name;
	}

	public String getNewName() {
		return newName;
	}
}
