/*
 * Toolbar for the grid browser: moving the slider resizes items through the controller, and
 * onChangeView asks the container to switch browser type.
 */
package com.zenrodor.java.ui.session.browser.grid;

import com.zenrodor.java.ui.session.browser.AbstractBrowserToolbarContent;

import javafx.fxml.FXML;
import javafx.scene.control.Slider;

public class GridBrowserToolbar extends AbstractBrowserToolbarContent {

	private static final String fxmlPath = "/views/session/browser/grid/gridBrowserToolbar.fxml";
	@FXML
	Slider slider;

	public GridBrowserToolbar(final GridBrowserController controller) {
		super(controller, fxmlPath);
		// The slider value is divided by 100, so 50 becomes a factor of 0.5 for changeItemSize.
		this.slider.valueProperty().addListener((observable, from, to) -> controller.changeItemSize((Double) to / 100.0));

	}

	@FXML
	public void onChangeView() {
		this.controller.getContainer().toggleBrowserType();
	}

}
