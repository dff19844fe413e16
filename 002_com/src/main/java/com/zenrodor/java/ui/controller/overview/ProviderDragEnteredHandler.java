/*
 * Reacts to a drag entering a provider entry in one of two ways. A drag carrying a string, as set
 * by ProviderDragDetectedHandler, moves the dragged entry to the hovered entry's position, so the
 * list reorders while the mouse moves. A drag without a string starts a timeline that, after
 * enough ticks, opens a file browser for the hovered location. The tick count, the timeline and
 * the browser are all fields of the shared OverviewController, so each new hover overwrites the
 * timeline reference, and the click handler sees the browser created here.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.ui.controller.browser.DetailBrowser;
import com.zenrodor.java.ui.controller.browser.IconBrowser;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.util.Duration;

class ProviderDragEnteredHandler implements EventHandler<DragEvent> {
    final OverviewController controller;
    final ProviderUserMenuElement newElement;
    final MobileLocation location;

    ProviderDragEnteredHandler(final OverviewController controller, final ProviderUserMenuElement newElement, final MobileLocation location) {
        this.controller = controller;
        this.newElement = newElement;
        this.location = location;
    }

    @Override
    public void handle(final DragEvent dragEvent) {
        if (dragEvent.getDragboard().hasString()) {
            final ProviderUserMenuElement element = (ProviderUserMenuElement)this.controller.provider.getElementByStringId(dragEvent.getDragboard().getString());
            // The target index is read before removal. Dragging down from index 3 onto index 5
            // reinserts at 5, just after the hovered entry, which is now at 4. Dragging up from 5
            // onto 3 reinserts at 3, just ahead of it.
            final int elementIndexByStringId = this.controller.provider.getElementIndexByStringId(this.newElement.getStringID());
            // When the lookup by ID returns null, the order is left as it was.
            if (element != null) {
                this.controller.provider.getChildren().remove(element);
                this.controller.provider.getChildren().add(elementIndexByStringId, element);
            }
        }
        else if (!dragEvent.getDragboard().hasString() || dragEvent.getDragboard().getString().equals("")) {
            // An entry that is already selected gets no timer, and the tick count is reset only
            // when a new timer starts.
            if (!this.newElement.isElementSelected()) {
                this.controller.count = 0;
                // opens the provider once the drag has hovered over it long enough
                this.controller.waitMs = new Timeline(new KeyFrame[] { new KeyFrame(Duration.millis(7.0), new EventHandler<ActionEvent>() {
                    public void handle(final ActionEvent actionEvent) {
                        // Each cycle runs one 7 ms frame, so the count reaches 100 after about 700
                        // ms.
                        ++ProviderDragEnteredHandler.this.controller.count;
                        // Because the test is for exactly 100, the browser opens at most once per
                        // timeline, and cycles 101 to 200 do nothing.
                        if (ProviderDragEnteredHandler.this.controller.count == 100 && (ProviderDragEnteredHandler.this.controller.fileBrowser == null || !ProviderDragEnteredHandler.this.newElement.isElementSelected())) {
                            // The previous browser is unregistered before the field is replaced.
                            if (ProviderDragEnteredHandler.this.controller.fileBrowser != null) {
                                ProviderDragEnteredHandler.this.controller.fileBrowser.unregister();
                            }
                            // controller.iconView picks the icon or the detail layout, the same
                            // choice the click handler makes.
                            if (ProviderDragEnteredHandler.this.controller.iconView) {
                                ProviderDragEnteredHandler.this.controller.fileBrowser = new IconBrowser(null, ProviderDragEnteredHandler.this.controller, ProviderDragEnteredHandler.this.location, ProviderDragEnteredHandler.this.controller.zenrodorApp);
                            }
                            else {
                                ProviderDragEnteredHandler.this.controller.fileBrowser = new DetailBrowser(null, ProviderDragEnteredHandler.this.controller, ProviderDragEnteredHandler.this.location, ProviderDragEnteredHandler.this.controller.zenrodorApp);
                            }
                            // Unlike a click, this path goes through showProvider. The old menu
                            // page is exited before the new browser is registered as the menu
                            // page.
                            ProviderDragEnteredHandler.this.controller.showProvider(ProviderDragEnteredHandler.this.controller.fileBrowser);
                            ProviderDragEnteredHandler.this.controller.exitRegisteredMenuPage();
                            ProviderDragEnteredHandler.this.controller.setRegisteredMenuPage(ProviderDragEnteredHandler.this.controller.fileBrowser);
                            actionEvent.consume();
                        }
                    }
                }, new KeyValue[0]) });
                this.controller.waitMs.setCycleCount(200);
                this.controller.waitMs.play();
            }
        }
    }
}
