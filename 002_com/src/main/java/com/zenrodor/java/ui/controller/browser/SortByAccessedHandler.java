/*
 * Mouse handler for the Last Accessed header cell. Any click, whatever the button or count, calls
 * the browser's sortByAccessedPressed.
 */
package com.zenrodor.java.ui.controller.browser;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class SortByAccessedHandler implements EventHandler<MouseEvent> {
	final DetailBrowser browser;

	SortByAccessedHandler(DetailBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void handle(MouseEvent e) {
		browser.sortByAccessedPressed();
	}
}
