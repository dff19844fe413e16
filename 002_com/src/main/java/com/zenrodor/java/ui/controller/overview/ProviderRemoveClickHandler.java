/*
 * Asks for confirmation before removing a provider. A primary click lays an overlay with a removal
 * prompt over the entry. A primary release on that overlay removes the entry's mobile location and
 * its row. Releasing on the overview ground pane instead takes the overlay away. Both follow-up
 * handlers are created on each click and share that click's overlay pane.
 */
package com.zenrodor.java.ui.controller.overview;

import com.zenrodor.java.support.StringUtils;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

class ProviderRemoveClickHandler implements EventHandler<MouseEvent> {
    final OverviewController controller;
    final ProviderUserMenuElement newElement;

    ProviderRemoveClickHandler(final OverviewController controller, final ProviderUserMenuElement newElement) {
        this.controller = controller;
        this.newElement = newElement;
    }

    @Override
    public void handle(final MouseEvent mouseEvent) {
        if (mouseEvent.getButton() == MouseButton.PRIMARY) {
            final Label label = new Label(StringUtils.getString("LAB_RemoveProvider"));
            label.setAlignment(Pos.CENTER);
            // The label is fixed at 230 wide, and its 10 left and right anchors keep it inset
            // within the overlay.
            label.setPrefWidth(230.0);
            label.setMaxWidth(230.0);
            label.getStyleClass().add("removeText");
            final AnchorPane anchorPane = new AnchorPane(new Node[] { label });
            anchorPane.getStyleClass().add("remove");
            anchorPane.setLayoutX(0.0);
            anchorPane.setLayoutY(0.0);
            // The overlay's height is bound to the entry's height less one, so it resizes with the
            // entry.
            anchorPane.prefHeightProperty().bind(this.newElement.heightProperty().subtract(1));
            AnchorPane.setTopAnchor(label, 0.0);
            AnchorPane.setLeftAnchor(label, 10.0);
            AnchorPane.setBottomAnchor(label, 0.0);
            AnchorPane.setRightAnchor(label, 10.0);
            label.setAlignment(Pos.CENTER);
            this.newElement.getChildren().add(anchorPane);
            // a release anywhere else hides the remove overlay again
            this.controller.overviewGroundPane.setOnMouseReleased(releasedEvent -> {
                // setOnMouseReleased holds a single handler, so each click replaces the ground
                // pane's earlier one. The contains check skips an overlay that is already gone.
                if (this.newElement.getChildren().contains(anchorPane)) {
                    this.newElement.getChildren().remove(anchorPane);
                }
            });
            anchorPane.setOnMouseReleased(new EventHandler<MouseEvent>() {
                public void handle(final MouseEvent mouseEvent) {
                    if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                        // The location is looked up by the entry's string ID and removed from the
                        // app's location list before the row leaves the provider pane.
                        ProviderRemoveClickHandler.this.controller.zenrodorApp.MOBILE_LOCATIONS().remove(ProviderRemoveClickHandler.this.controller.zenrodorApp.MOBILE_LOCATIONS().getById(ProviderRemoveClickHandler.this.newElement.getStringID()));
                        ProviderRemoveClickHandler.this.controller.provider.getChildren().remove(ProviderRemoveClickHandler.this.newElement);
                        // When the entry's rectangle is visible, the add-provider page is shown
                        // after the removal.
                        if (ProviderRemoveClickHandler.this.newElement.elementRectangle.isVisible()) {
                            ProviderRemoveClickHandler.this.controller.showAddProviderPage();
                        }
                        mouseEvent.consume();
                    }
                }
            });
            // Consuming the press keeps it from reaching handlers on parent nodes.
            mouseEvent.consume();
        }
    }
}
