/*
 * Shows browser items as GridBrowserItem tiles in a FlowPane, one tile per list item. setAll
 * cancels any build still running, then creates tiles on the IO scheduler and inserts them on the
 * main scheduler at their list index. diff runs before the build when not clearing and again once
 * it completes, removing tiles whose data item is gone and refreshing the rest. Every child of
 * grid is cast to GridBrowserItem, so only such tiles may be added, and tiles are unsubscribed
 * from events before removal.
 */
package com.zenrodor.java.ui.session.browser.grid;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.ui.extensions.CustomScrollPane;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.lambdas.ItemChange;
import com.zenrodor.java.ui.lambdas.ItemListController;
import com.zenrodor.java.ui.lambdas.ListItem;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.browser.AbstractBrowserItem;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

public class GridBrowserController extends AbstractBrowserController {

	private static final String fxmlPath = "/views/session/browser/grid/gridBrowser.fxml";

	@FXML
	CustomScrollPane rootPane;
	@FXML
	FlowPane grid;

	/**
	 * Size factor given to each new tile, so tiles created later match the current size.
	 */
	private double itemSize = 1.0;

	public GridBrowserController(SessionContainer sessionParent, MobileLocation parentLocation) {
		super(sessionParent, parentLocation, fxmlPath);
	}

	public GridBrowserController(SessionContainer sessionParent, ItemListController parent) {
		super(sessionParent, parent, fxmlPath);
	}

	@Override
	public ArrayList<AbstractBrowserItem> getSelectedUiItems() {
		// Selection is read from each tile's data item, not from the tile itself.
		return grid.getChildren()
				.stream()
				.map(n -> (AbstractBrowserItem) n)
				.filter(i -> i.getDataItem().isSelected())
				.collect(Collectors.toCollection(ArrayList::new));
	}

	@Override
	public ScrollPane getRootPane() {
		return this.rootPane;
	}

	@Override
	public ObservableList<Node> getContentPane() {
		return this.rootPane.getChildren();
	}

	@Override
	public String getContentId() {
		return grid.getId();
	}
	
	@Override
	public ObservableList<Node> getItemList() {
		return this.grid.getChildren();
	}
	
	@Override
	public double getScrollHeight() {
		return this.grid.getHeight();
	}

	@Override
	public void setAll(List<ListItem> items, boolean clear, boolean hideProgress) {
		// Disposing stops the previous build, so its tiles cannot arrive mixed in with this call's
		// tiles.
		if (this.currentSetAllProgress != null) {
			this.currentSetAllProgress.dispose();
		}
		
		if (clear) {
			// Tiles are unsubscribed before the clear so that removed tiles stop reacting to
			// events.
			for (Node item : this.grid.getChildren()) {
				((GridBrowserItem) item).unsubscribeFromEvents();
			}
			grid.getChildren().clear();
		} else {
			// Stale tiles are pruned now so they are gone while the new tiles stream in.
			this.diff(items);
		}
		
		this.currentSetAllProgress = Observable.<Member<GridBrowserItem, Integer>>create(emitter -> {
			for (var item : items) {
				var browserItem = new GridBrowserItem(this, (BrowserItem) item);
				browserItem.changeItemSize(this.itemSize);

				// indexOf returns the first match, so duplicates in items share an index; for [a,
				// b, a] the indices are 0, 1, 0.
				emitter.onNext(new Member<GridBrowserItem, Integer>(browserItem, items.indexOf(item)));
			}

			emitter.onComplete();
		}).subscribeOn(AppInfo.getIoScheduler()).observeOn(AppInfo.getMainScheduler()).subscribe(browserItem -> {
			// avoid adding the same object twice
			// we have to check if calculated index is still within a valid range
			if (!this.grid.getChildren().contains(browserItem.getMember1()) && browserItem.getMember2() <= grid.getChildren().size()) {
				grid.getChildren().add(browserItem.getMember2(), browserItem.getMember1());
			}
		}, error -> {
			Logger.getErrorLogger().error("grid-browser-controller set-all", error);
		}, () -> {
			// Reconciles once more after every tile is in. Clearing the field keeps later calls
			// from disposing a finished subscription.
			this.diff(items);
			this.currentSetAllProgress = null;
			
			this.getToolbarContent().refreshInfobar();
			
			if (hideProgress) {
				this.getToolbarContent().hideBrowsingProgress();
			}
		});
	}
	
	private void diff(List<ListItem> items) {
		// remove deleted items and refresh the remaining ones (walks a copy: removeItem takes tiles out)
		new ArrayList<>(this.grid.getChildren()).stream()
			.filter(item -> item instanceof GridBrowserItem)
			.map(item -> (GridBrowserItem) item)
			.forEach(item -> {
				// Membership relies on the data item's equals, not on object identity.
				if (!items.contains(item.getDataItem())) {
					this.removeItem(item.getDataItem());
				} else {
					// The tile receives the matching instance from items, so it shows that
					// instance's current data.
					item.refreshDataItem((BrowserItem) items.get(items.indexOf(item.getDataItem())));
				}
			});
	}

	@Override
	public void addItem(BrowserItem item, int index) {
		GridBrowserItem browserItem = new GridBrowserItem(this, item);

		browserItem.changeItemSize(this.itemSize);

		// avoid adding the same object twice
		// we have to check if calculated index is still within a valid range
		if (!this.grid.getChildren().contains(browserItem) && index <= grid.getChildren().size()) {
			this.grid.getChildren().add(index, browserItem);
		}
	}

	@Override
	public void removeItem(BrowserItem item) {
		// Walking backwards keeps indices stable after a removal, and every matching tile is
		// removed, not just the first.
		for (int i = this.grid.getChildren().size() - 1; i >= 0; i--) {
			GridBrowserItem browserItem = (GridBrowserItem) this.grid.getChildren().get(i);

			if (browserItem.getDataItem().equals(item)) {
				browserItem.unsubscribeFromEvents();
				this.grid.getChildren().remove(i);
			}
		}
	}

	@Override
	public void updateItemProperty(BrowserItem item, ItemChange property) {
		for (Node node : this.grid.getChildren()) {
			GridBrowserItem changeItem = (GridBrowserItem) node;

			if (changeItem.getDataItem().equals(item)) {
				// Any other ItemChange value leaves the tile unchanged.
				switch (property) {
				case SELECTED:
					changeItem.setSelected(item.isSelected());
					break;
				case CUT:
					changeItem.setCut(item.isCut());
					break;
				case ENABLED:
					changeItem.setDisable(!item.isEnabled());
					break;				
				}
			}
		}
	}

	@Override
	public void changeItemSize(double size) {
		// Stored so that tiles built later by setAll or addItem use the new size.
		this.itemSize = size;

		for (Node item : grid.getChildren()) {
			((GridBrowserItem) item).changeItemSize(size);
		}
	}

	@Override
	public void clear() {
		// Cancels a running build first; otherwise its tiles could be added after the grid is
		// cleared.
		if (this.currentSetAllProgress != null) {
			this.currentSetAllProgress.dispose();
		}
		
		for (Node item : this.grid.getChildren()) {
			((GridBrowserItem) item).unsubscribeFromEvents();
		}
		
		this.grid.getChildren().clear();
	}
}
