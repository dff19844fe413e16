package com.zenrodor.java.ui.controller.browser;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class MarkerSelectionScrollHandler implements EventHandler<ActionEvent> {
	final AbstractFileBrowser browser;

	MarkerSelectionScrollHandler(AbstractFileBrowser browser) {
		this.browser = browser;
	}

	/**
	 * Handles the scroll movement while marker Selection. This function
	 * positions the scrollPane based on how far the pointer is outside the
	 * visible area and calls the {@link AbstractFileBrowser#drawRectangle}
	 * function.
	 */
	@Override
	public void handle(ActionEvent event) {
		double height = browser.getScrollPane().getHeight();
		double width = browser.getScrollPane().getWidth();
		double tempScrolledPx;

		tempScrolledPx = browser.getScrollPane().getVvalue();
		tempScrolledPx = browser.getScrollHeight()* tempScrolledPx - height * tempScrolledPx;

		browser.scrolledPx = tempScrolledPx;

		browser.drawRectangle(browser.startX, browser.startY,
				browser.currentX, browser.currentY, 0, height, width);


		if (browser.currentY >= height) {
			double temp = 0.00005 * (browser.currentY - height);
			browser.getScrollPane().setVvalue(
					browser.getScrollPane().getVvalue() + temp);
		} else if (browser.currentY <= 0) {
			double temp = 0.00005 * (-browser.currentY);
			browser.getScrollPane().setVvalue(
					browser.getScrollPane().getVvalue() - temp);
		}

		if (!browser.getContentPane().contains(browser.rectangle)) {
			browser.getContentPane().add(browser.rectangle);
			browser.rectangle.getStyleClass().add("rectangleSelection");
		}
	}
}
