/*
 * Base toolbar pane that hands its FXML resource path and itself to UiResources.loadFxml, then
 * sets a minimum height of 45 rem.
 */
package com.zenrodor.java.ui.controller.overview.toolbar;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.scene.layout.AnchorPane;

public abstract class AbstractToolbarContent extends AnchorPane {

	public AbstractToolbarContent(final String fxmlResourcePath) {
		UiResources.loadFxml(fxmlResourcePath, this);

		this.setMinHeight(ZenrodorApp.getRem() * 45);
	}
}
