/*
 * Lets the user pick a folder through a JavaFX directory chooser when an action fires. It writes
 * the chosen path into the dialog's text field and then re-checks whether the dialog's OK button
 * may be enabled.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.util.platform.UiResources;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Provides a DirectoryChooser for selecting a folder
 *
 */
class BrowseFolderHandler implements EventHandler<ActionEvent> {

    final TextField textField;
    final CustomDialog inputFieldDialog;
    final AddProviderController controller;

    BrowseFolderHandler(AddProviderController controller, TextField textField, CustomDialog inputFieldDialog) {
        this.controller = controller;
        this.textField = textField;
        this.inputFieldDialog = inputFieldDialog;
    }

    @Override
    public void handle(ActionEvent event) {
        DirectoryChooser directoryChooser;
        directoryChooser = new DirectoryChooser();
        // The chooser opens at the platform default directory path that UiResources supplies.
        directoryChooser.setInitialDirectory(new File(UiResources.getDefaultDirectoryPath()));
        directoryChooser.setTitle(StringUtils.getString("DESC_EnterFavoredPath"));

        File selectedDirectory;
        // showDialog blocks until the user picks or cancels; it is owned by a new Stage that is
        // never shown, not by the dialog's window.
        selectedDirectory = directoryChooser.showDialog(new Stage());
        // showDialog returns null when the chooser is cancelled
        if (selectedDirectory != null && selectedDirectory.exists()) {

            // Only an existing directory gets here, and its path replaces whatever the field held.
            textField.setText(selectedDirectory.getPath());
            // OK is disabled only if the path text is empty, which is the same test
            // InputFieldListener applies while the user types.
            inputFieldDialog.setOkButtonDisabled((textField.getText().equals("")));
        }
    }
}
