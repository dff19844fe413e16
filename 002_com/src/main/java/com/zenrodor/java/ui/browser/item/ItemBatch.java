/*
 * Groups browser items under one action together with the storage location they belong to.
 */
package com.zenrodor.java.ui.browser.item;

import com.zenrodor.java.mobilelocation.MobileLocation;

import java.util.ArrayList;
import java.util.List;

public class ItemBatch {
	protected List<BrowserItem> items;
	private MobileLocation location;
	private ItemAction action;

	public ItemBatch(List<BrowserItem> items, ItemAction action) {
		this.items = items;
		this.action = action;

		// The first item's location stands for the whole batch; an empty list leaves location
		// null.
		if (items.size() > 0) {
			this.location = this.items.get(0).getMobileLocationItem().getMobileLocation();
		}
	}

	public ItemBatch(MobileLocation location, List<BrowserItem> items, ItemAction action) {
		this(items, action);

		// Runs after the delegated constructor, so the explicit location overrides the one taken
		// from the first item.
		this.location = location;
	}

	public ItemBatch(BrowserItem item, ItemAction action) {
		this.items = new ArrayList<BrowserItem>();
		this.items.add(item);
		this.action = action;

		this.location = item.getMobileLocationItem().getMobileLocation();
	}

	public List<BrowserItem> getItems() {
		return items;
	}

	public MobileLocation getLocation() {
		return location;
	}

	public ItemAction getAction() {
		return action;
	}
}
