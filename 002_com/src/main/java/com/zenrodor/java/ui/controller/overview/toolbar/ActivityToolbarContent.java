/*
 * Toolbar content for the activity page, with two actions. One clears completed activities through
 * the page controller. The other builds a new file browser and returns the overview to the last
 * remembered location item. Both controllers are supplied at construction and kept for these
 * actions.
 */
package com.zenrodor.java.ui.controller.overview.toolbar;

import com.zenrodor.java.ui.controller.action.ActivityPageController;
import com.zenrodor.java.ui.controller.browser.AbstractFileBrowser;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;
import com.zenrodor.java.ui.controller.overview.OverviewController;

public class ActivityToolbarContent extends AbstractToolbarContent {
	private ActivityPageController activityPageController;
	private OverviewController overviewController;

	public ActivityToolbarContent(ActivityPageController activityPageController, OverviewController overviewController) {
		super("/views/overview/toolBarContent/activityToolbarContent.fxml");

		this.activityPageController = activityPageController;
		this.overviewController = overviewController;
	}

	// ###################################################################
	// ##
	// ## Mouse Events
	// ##
	// ###################################################################
	/**
	 * Clear activities button clicked
	 */
	public void clearActivities() {
		this.activityPageController.clearAllCompletedActivities();
	}

	/**
	 * Back to browser button clicked
	 */
	public void backToBrowser() {
		// Does nothing when the overview has no remembered location item, since there is nowhere
		// to return to.
		if (this.overviewController.getLastMobileLocationItem() != null) {
			AbstractFileBrowser lastItem = null;

			// The current browser, if any, is passed to the new browser as its predecessor;
			// lastItem stays null when the overview has none.
			if (this.overviewController.getFileBrowser() != null) {
				lastItem = this.overviewController.getFileBrowser();

				// The old browser is unregistered before its replacement is built.
				this.overviewController.getFileBrowser().unregister();
			}

			AbstractFileBrowser newFileBrowser;
			// The overview's view mode picks icon or detail layout; both get the same predecessor,
			// controller, current location and app.
			if (this.overviewController.isIconView()) {
				newFileBrowser = new IconBrowser(lastItem, this.overviewController, this.overviewController.getCurrentMobileLocation(), this.overviewController.getZenrodorApp());
			}
			else {
				newFileBrowser = new DetailBrowser(lastItem, this.overviewController, this.overviewController.getCurrentMobileLocation(), this.overviewController.getZenrodorApp());
			}
			// The new browser is shown at the remembered item first, then refreshed.
			this.overviewController.showProvider(newFileBrowser, this.overviewController.getLastMobileLocationItem());
			newFileBrowser.refreshPressed();
		}
	}
}
