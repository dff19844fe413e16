/*
 * Right-click menu for one favorites row, placed by FavoritesController inside its scroll pane. It
 * shows the item's display name and offers open and remove, each of which runs the item's action
 * and then detaches the menu. Its size methods let the controller flip the menu to stay inside the
 * pane.
 */
package com.zenrodor.java.ui.session.favorites;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.level.Density;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class FavoritesItemContextMenu extends AnchorPane {

    private static final String fxmlPath = "/views/session/favorites/favoritesItemContextMenu.fxml";

    @FXML
    VBox menu;

    @FXML
    Label fileName;

    private FavoritesItem item;
    private FavoritesController controller;

    public FavoritesItemContextMenu(FavoritesController controller, FavoritesItem item) {
        FxmlLoader.load(fxmlPath, this);
        this.item = item;
        this.controller = controller;
        fileName.setText(item.getItem().getDisplayName());
    }

    @FXML
    public void onOpenClicked(MouseEvent event) {
        item.open();
        removeItemContextMenu();
        // Consumed so the click is not handled again by the panes containing the menu.
        event.consume();
    }

    @FXML
    public void onRemoveClicked(MouseEvent event) {
        item.remove();
        removeItemContextMenu();
        event.consume();
    }

    /**
     * Height is an estimate from the entry count: each entry takes 24 plus a density offset.
     * Example: two entries at X_HIGH give 2 * (5 + 24) + 3 = 61.
     */
    double getCustomHeight() {
        Density scale = ZenrodorApp.APPLICATION_SETTINGS().getDensity();
        double offset = 0;
        switch (scale) {
            case LOW:
            case MEDIUM:
            case HIGH:
                offset = 0;
                break;
            case X_HIGH:
                offset = 5;
                break;
            case XX_HIGH:
                offset = 10;
                break;
            case XXX_HIGH:
                offset = 15;
                break;
        }

        return menu.getChildren().size() * (offset + 24) + 3;
    }

    double getCustomWidth() {
        // Width is the menu's maximum width minus a density-dependent offset from FxmlLoader.
        return menu.getMaxWidth() - FxmlLoader.getMenuWidthOffset(ZenrodorApp.APPLICATION_SETTINGS().getDensity());
    }

    private void removeItemContextMenu() {
        controller.removeFavoritesItemContextMenu(this);
    }
}
