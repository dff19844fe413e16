/*
 * Toolbar content that only loads the default toolbar FXML and adds no behaviour.
 */
package com.zenrodor.java.ui.controller.overview.toolbar;

public class DefaultToolbarContent extends AbstractToolbarContent {

	public DefaultToolbarContent() {
		super("/views/overview/toolBarContent/defaultToolbarContent.fxml");
	}

}
