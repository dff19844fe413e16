/*
 * Runnable that deletes each row whose data item equals the given item; DetailBrowser.removeItem
 * schedules it.
 */
package com.zenrodor.java.ui.controller.browser;

import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.controller.browser.browserItem.BrowserDetailController;

class RemoveItemTask implements Runnable {
	final BrowserItem item;
	final DetailBrowser browser;

	RemoveItemTask(DetailBrowser browser, BrowserItem item) {
		this.browser = browser;
		this.item = item;
	}

	@Override
	public void run() {
		// Walks backwards so that removing index i does not shift the rows still to be checked,
		// and so every duplicate is removed.
		for (int i = browser.contentVBox.getChildren().size() - 1; i >= 0; i--) {
			if (((BrowserDetailController) browser.contentVBox.getChildren()
					.get(i)).getDataItem().equals(item)) {
				browser.contentVBox.getChildren().remove(i);
			}
		}

	}
}
