/*
 * Mouse handler for the Last Modified header cell. Any click, whatever the button or count, calls
 * the browser's sortByModifiedPressed.
 */
package com.zenrodor.java.ui.controller.browser;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class SortByModifiedHandler implements EventHandler<MouseEvent> {
	final DetailBrowser browser;

	SortByModifiedHandler(DetailBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void handle(MouseEvent e) {
		browser.sortByModifiedPressed();
	}
}
