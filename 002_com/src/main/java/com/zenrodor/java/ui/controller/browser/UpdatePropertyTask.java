/*
 * Runnable that applies one changed property of a BrowserItem to every matching row in a
 * DetailBrowser; DetailBrowser.updateItemProperty schedules it through Platform2.runAsync.
 */
package com.zenrodor.java.ui.controller.browser;

import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.ItemProperty;
import com.zenrodor.java.ui.controller.browser.browserItem.BrowserDetailController;

import javafx.scene.Node;

class UpdatePropertyTask implements Runnable {

	final BrowserItem item;
	final ItemProperty property;
	final DetailBrowser browser;

	UpdatePropertyTask(DetailBrowser browser, BrowserItem item,
			ItemProperty property) {
		this.browser = browser;
		this.item = item;
		this.property = property;
	}

	@Override
	public void run() {
		// Unlike the other tasks, this one skips non-row children through instanceof. The value is
		// read from the item when the task runs, so rows show the item's state at that time, not
		// at scheduling time.
		for (Node node : browser.contentVBox.getChildren()) {
			if (node instanceof BrowserDetailController
					&& ((BrowserDetailController) node).getDataItem().equals(item)) {
				switch (property) {
					case SELECTED:
						((BrowserDetailController) node).setSelected(item.isSelected());
		
						break;
					case CUT:
						((BrowserDetailController) node).setCut(item.isCut());
		
						break;
					case ENABLED:
						node.setDisable(!item.isEnabled());
		
						break;
					// Any other property leaves the row untouched.
					default:
						break;
				}
			}
		}
	}
}
