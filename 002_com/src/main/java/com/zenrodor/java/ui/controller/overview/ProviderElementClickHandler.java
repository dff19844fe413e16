/*
 * Opens a file browser for a provider's location on a primary click. When the current browser
 * already shows that location, it is reused. In either case the browser is shown and becomes the
 * controller's registered menu page.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

class ProviderElementClickHandler implements EventHandler<MouseEvent> {
    final OverviewController controller;
    final MobileLocation location;

    ProviderElementClickHandler(final OverviewController controller, final MobileLocation location) {
        this.controller = controller;
        this.location = location;
    }

    @Override
    public void handle(final MouseEvent mouseEvent) {
        // Other mouse buttons are ignored and left unconsumed.
        if (mouseEvent.getButton() == MouseButton.PRIMARY) {
            // Locations are compared by ID, so clicking the entry that is already open only
            // refreshes its view model instead of building a new browser.
            if (this.controller.fileBrowser == null || !this.controller.fileBrowser.getCurrentMobileLocation().getId().equals(this.location.getId())) {
                if (this.controller.fileBrowser != null) {
                    // The outgoing browser is unregistered before the field is overwritten.
                    this.controller.fileBrowser.unregister();
                }
                if (this.controller.iconView) {
                    this.controller.fileBrowser = new IconBrowser(null, this.controller, this.location, this.controller.zenrodorApp);
                }
                else {
                    this.controller.fileBrowser = new DetailBrowser(null, this.controller, this.location, this.controller.zenrodorApp);
                }
            }
            else {
                this.controller.fileBrowser.getBrowserViewModel().refresh();
            }
            this.controller.showBrowser(this.controller.fileBrowser, null);
            // The registered page is exited before the browser takes its place, even when the same
            // browser is kept.
            this.controller.exitRegisteredMenuPage();
            this.controller.setRegisteredMenuPage(this.controller.fileBrowser);
            mouseEvent.consume();
        }
    }
}
