/*
 * Listener on the Last Accessed header cell's width that copies each new width to the matching
 * column of every row; DetailBrowser.addListeners registers it.
 */
package com.zenrodor.java.ui.controller.browser;

import com.zenrodor.java.ui.controller.browser.browserItem.BrowserDetailController;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

class ResizeLastAccessedListener implements ChangeListener<Number> {
	final DetailBrowser browser;

	ResizeLastAccessedListener(DetailBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void changed(ObservableValue<? extends Number> observableValue,
			Number oldValue, Number newValue) {
		for (Node node : browser.contentVBox.getChildren()) {
			BrowserDetailController detailController = (BrowserDetailController) node;
			// The cast relies on the width property delivering Double values.
			detailController.resizeLastAccessed((Double) newValue);
		}
	}
}
