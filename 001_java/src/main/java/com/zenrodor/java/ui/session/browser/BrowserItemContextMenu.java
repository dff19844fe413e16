/*
 * The menu that a right click on a browser item opens: open, rename, copy, cut, export (decrypt to
 * a local folder), encrypt or decrypt in place, add to or remove from the favorites, delete. Each
 * entry runs the browser controller's own handler on the current selection.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.lambdas.BrowserItemOperationType;
import com.zenrodor.java.ui.level.Density;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class BrowserItemContextMenu extends AnchorPane {

    private static final String fxmlPath = "/views/session/browser/browserItemContextMenu.fxml";

    @FXML
    VBox menu;

    @FXML
    Label fileName;

    @FXML
    Label encryptItem;

    @FXML
    Label decryptItem;

    @FXML
    Label addFavoriteItem;

    @FXML
    Label removeFavoriteItem;

    private final AbstractBrowserController controller;

    public BrowserItemContextMenu(AbstractBrowserController controller, AbstractBrowserItem item) {
        FxmlLoader.load(fxmlPath, this);
        this.controller = controller;
        fileName.setText(item.getDataItem().getName());

        // only the entries that apply to the item are shown
        boolean encrypted = item.getDataItem().isEncrypted();
        boolean favorite = item.getDataItem().getDataItem().isFavorite();
        show(encryptItem, !encrypted);
        show(decryptItem, encrypted);
        show(addFavoriteItem, !favorite);
        show(removeFavoriteItem, favorite);
    }

    private void show(Label entry, boolean visible) {
        if (!visible) {
            menu.getChildren().remove(entry);
        }
    }

    @FXML
    public void onOpenClicked(MouseEvent event) {
        run(event, controller::openPressed);
    }

    @FXML
    public void onRenameClicked(MouseEvent event) {
        run(event, controller::renamePressed);
    }

    @FXML
    public void onCopyClicked(MouseEvent event) {
        run(event, () -> controller.copyCutPressed(BrowserItemOperationType.COPY));
    }

    @FXML
    public void onCutClicked(MouseEvent event) {
        run(event, () -> controller.copyCutPressed(BrowserItemOperationType.MOVE));
    }

    @FXML
    public void onExportClicked(MouseEvent event) {
        run(event, controller::exportPressed);
    }

    @FXML
    public void onEncryptClicked(MouseEvent event) {
        run(event, controller::encrypt);
    }

    @FXML
    public void onDecryptClicked(MouseEvent event) {
        run(event, controller::decrypt);
    }

    @FXML
    public void onAddFavoriteClicked(MouseEvent event) {
        run(event, () -> controller.onFavoriteClicked(true));
    }

    @FXML
    public void onRemoveFavoriteClicked(MouseEvent event) {
        run(event, () -> controller.onFavoriteClicked(false));
    }

    @FXML
    public void onDeleteClicked(MouseEvent event) {
        run(event, controller::delete);
    }

    private void run(MouseEvent event, Runnable action) {
        removeItemContextMenu();
        event.consume();
        action.run();
    }

    double getCustomHeight() {
        return menu.getChildren().size() * (entryOffset(ZenrodorApp.APPLICATION_SETTINGS().getDensity()) + 24) + 3;
    }

    double getCustomWidth() {
        return menu.getMaxWidth() - FxmlLoader.getMenuWidthOffset(ZenrodorApp.APPLICATION_SETTINGS().getDensity());
    }

    /**
     * the extra height of one entry at the given density
     */
    static double entryOffset(Density density) {
        switch (density) {
            case X_HIGH:
                return 5;
            case XX_HIGH:
                return 10;
            case XXX_HIGH:
                return 15;
            default:
                return 0;
        }
    }

    /**
     * takes the menu out of the browser's content pane (the list browser's is a scroll pane's
     * children, not a Pane)
     */
    void removeItemContextMenu() {
        controller.getContentPane().remove(this);
        controller.setItemContextMenu(null);
    }
}
