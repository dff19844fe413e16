/*
 * Runnable that removes every row from a DetailBrowser's content box; DetailBrowser.clear
 * schedules it.
 */
package com.zenrodor.java.ui.controller.browser;

class ClearTask implements Runnable {
	final DetailBrowser browser;

	ClearTask(DetailBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void run() {
		browser.contentVBox.getChildren().clear();
	}
}
