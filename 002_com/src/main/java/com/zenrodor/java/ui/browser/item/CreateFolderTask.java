/*
 * Describes a CREATE batch for a new folder with the given name under a parent item; it starts
 * with no items, so its location stays null, and collects items through addItem.
 */
package com.zenrodor.java.ui.browser.item;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.ArrayList;

public class CreateFolderTask extends ItemBatch {
	private String name;

	private MobileLocationItem parent;

	public CreateFolderTask(String name, MobileLocationItem parent) {
		super(new ArrayList<BrowserItem>(), ItemAction.CREATE);

		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void addItem(BrowserItem item) {
		this.items.add(item);
	}

	public MobileLocationItem getParent() {
		return parent;
	}
}
