/*
 * Rebuilds a controller's displayed rows from its full item list after one filter has changed,
 * running on its own thread. It reads the controller's items and id directly and reuses clearItems
 * and addItem with events suppressed, then announces the result with one ListReloadedEvent.
 */
package com.zenrodor.java.ui.lambdas;

import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.ui.core.events.ListReloadedEvent;
import com.zenrodor.java.ui.events.ViewModelChangedEventBus;
import com.zenrodor.java.ui.filter.FileListFilter;

import java.util.List;

final class FilterRunnable implements Runnable {

	private final ItemListController viewModel;
	private final FileListFilter filter;

	private FilterRunnable(ItemListController viewModel, FileListFilter filter) {
		this.viewModel = viewModel;
		this.filter = filter;
	}

	@Override
	public final void run() {
		// Held for the whole rebuild because clearItems and addItem do not lock, and a half-built
		// list must never be visible to other threads.
		synchronized (viewModel.LOCK) {
			// Apply filter
			List<MobileLocationItem> filtered = filter.apply(viewModel.items);
			// Clear the displayed items without firing events
			viewModel.clearItems();
			// Add filtered items unsorted and suppress events
			for (MobileLocationItem item : filtered)
				viewModel.addItem(item, false, false);
			// Announce the rebuilt list with a single event
			ListReloadedEvent event = new ListReloadedEvent(viewModel.id, true);
			ViewModelChangedEventBus.getBus().publish(event);
		}
	}

	public static Runnable create(ItemListController viewModel, FileListFilter filter) {
		return new FilterRunnable(viewModel, filter);
	}
}
