/*
 * Mouse handler for the encrypted badge header cell. Any click, whatever the button or count,
 * calls the browser's sortByEncryptedPressed.
 */
package com.zenrodor.java.ui.controller.browser;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class SortByEncryptedHandler implements EventHandler<MouseEvent> {
	final DetailBrowser browser;

	SortByEncryptedHandler(DetailBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void handle(MouseEvent e) {
		browser.sortByEncryptedPressed();
	}
}
