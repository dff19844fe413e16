/*
 * Turns property changes of a group's items into TypedChangeEvents on the shared view-model bus;
 * both constructors register the notifier as the handler of the group's item collection.
 */
package com.zenrodor.java.ui.browser.item;

import com.zenrodor.java.ui.collection.observable.ObservableItem;
import com.zenrodor.java.ui.collection.observable.ItemHandler;
import com.zenrodor.java.ui.events.TypedChangeEvent;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.grouping.ItemGroup;

public class ItemChangeNotifier extends ItemGroup<BrowserItem> implements ItemHandler<ItemProperty> {

	public ItemChangeNotifier(String id, FileGroupKey key) {
		super(id, key);
		this.items.setHandler(this);
	}

	public ItemChangeNotifier(ItemChangeNotifier itemGroup) {
		super(itemGroup);
		this.items.setHandler(this);
	}

	@Override
	public void handle(ObservableItem source, ItemProperty property) {
		// Events are dropped while the collection is not activated and for sources that are not
		// BrowserItems.
		if (this.items.isActivated() && source instanceof BrowserItem) {
			BrowserItem item = (BrowserItem) source;
			// The event position is the group's sortOrder plus the item's index, e.g. sortOrder 10
			// and index 3 give 13.
			TypedChangeEvent event = new TypedChangeEvent<>(this.getId(), item, property, this.sortOrder + indexOf(item));
			ViewModelEventBus.getBus().publish(event);
		}
	}
}
