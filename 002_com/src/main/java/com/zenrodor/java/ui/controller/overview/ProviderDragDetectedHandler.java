/*
 * Starts a move-only drag when a provider entry is dragged. It marks the entry for reordering and
 * puts the entry's string ID on the dragboard.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.ui.util.platform.UiResources;

import javafx.event.EventHandler;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

class ProviderDragDetectedHandler implements EventHandler<MouseEvent> {
    final OverviewController controller;
    final ProviderUserMenuElement newElement;

    ProviderDragDetectedHandler(final OverviewController controller, final ProviderUserMenuElement newElement) {
        this.controller = controller;
        this.newElement = newElement;
    }

    @Override
    public void handle(final MouseEvent mouseEvent) {
        final Dragboard dragboard = this.newElement.startDragAndDrop(TransferMode.MOVE);
        // The drag view is taken from the clear.png resource rather than a snapshot of the entry.
        dragboard.setDragView(UiResources.getImage("clear.png"));
        // The providerReorder style stays on the entry until ProviderDragDoneHandler removes it
        // when the drag ends.
        this.newElement.getStyleClass().add("providerReorder");
        final ClipboardContent clipboardContent = new ClipboardContent();
        // ProviderDragEnteredHandler reads this ID back to find the dragged entry among the
        // provider children.
        clipboardContent.putString(this.newElement.getStringID());
        dragboard.setContent(clipboardContent);
        mouseEvent.consume();
    }
}
