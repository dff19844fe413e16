/*
 * The menu that a right click on the browser's background opens: upload files, upload a folder,
 * create a folder, paste, refresh. Each entry runs the browser controller's own handler on the
 * folder shown.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;

import javafx.fxml.FXML;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class BrowserContextMenu extends AnchorPane {

    private static final String fxmlPath = "/views/session/browser/browserContextMenu.fxml";

    @FXML
    VBox menu;

    private final AbstractBrowserController controller;

    public BrowserContextMenu(AbstractBrowserController controller) {
        FxmlLoader.load(fxmlPath, this);
        this.controller = controller;
    }

    @FXML
    public void onUploadFilesClicked(MouseEvent event) {
        run(event, controller::uploadFilesPressed);
    }

    @FXML
    public void onUploadFolderClicked(MouseEvent event) {
        run(event, controller::uploadFoldersPressed);
    }

    @FXML
    public void onNewFolderClicked(MouseEvent event) {
        run(event, controller::newFolderPressed);
    }

    @FXML
    public void onPasteClicked(MouseEvent event) {
        run(event, controller::pastePressed);
    }

    @FXML
    public void onRefreshClicked(MouseEvent event) {
        run(event, controller::refresh);
    }

    private void run(MouseEvent event, Runnable action) {
        removeContextMenu();
        event.consume();
        action.run();
    }

    double getCustomHeight() {
        return menu.getChildren().size() * (BrowserItemContextMenu.entryOffset(ZenrodorApp.APPLICATION_SETTINGS().getDensity()) + 24) + 3;
    }

    double getCustomWidth() {
        return menu.getMaxWidth() - FxmlLoader.getMenuWidthOffset(ZenrodorApp.APPLICATION_SETTINGS().getDensity());
    }

    /**
     * takes the menu out of the browser's content pane (the list browser's is a scroll pane's
     * children, not a Pane); the next right click builds a new one
     */
    void removeContextMenu() {
        controller.getContentPane().remove(this);
        controller.setBrowserContextMenu(null);
    }
}
