/*
 * Mouse handler for the Name header cell. Any click, whatever the button or count, calls the
 * browser's sortByNamePressed.
 */
package com.zenrodor.java.ui.controller.browser;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class SortByNameHandler implements EventHandler<MouseEvent> {
	final DetailBrowser browser;

	SortByNameHandler(DetailBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void handle(MouseEvent e) {
		browser.sortByNamePressed();
	}
}
