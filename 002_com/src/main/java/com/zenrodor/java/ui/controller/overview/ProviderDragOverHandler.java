/*
 * Accepts every transfer mode while a drag passes over a provider entry, since JavaFX only
 * delivers a drop to a target that has accepted one.
 */
package com.zenrodor.java.ui.controller.overview;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

class ProviderDragOverHandler implements EventHandler<DragEvent> {
    final OverviewController controller;

    ProviderDragOverHandler(final OverviewController controller) {
        this.controller = controller;
    }

    @Override
    public void handle(final DragEvent dragEvent) {
        dragEvent.acceptTransferModes(TransferMode.ANY);
    }
}
