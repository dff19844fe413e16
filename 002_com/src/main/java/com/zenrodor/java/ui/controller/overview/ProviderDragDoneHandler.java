/*
 * Finishes a provider reorder. It moves the entry's mobile location to match the entry's new place
 * in the list, then clears the dragboard and the reorder style.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.ui.ZenrodorApp;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

class ProviderDragDoneHandler implements EventHandler<DragEvent> {
    final OverviewController controller;
    final ProviderUserMenuElement newElement;

    ProviderDragDoneHandler(final OverviewController controller, final ProviderUserMenuElement newElement) {
        this.controller = controller;
        this.newElement = newElement;
    }

    @Override
    public void handle(final DragEvent dragEvent) {
        // The location index is the entry's child index less two, so an entry now at child index 5
        // moves its location to index 3.
        final int index = this.controller.provider.getElementIndexByStringId(this.newElement.getStringID()) - 2;
        ZenrodorApp.getInstance().getZenrodorMobile().getLocations().moveItem(this.newElement.getMobileLocation(), index);
        dragEvent.getDragboard().clear();
        this.newElement.getStyleClass().remove("providerReorder");
        dragEvent.consume();
    }
}
