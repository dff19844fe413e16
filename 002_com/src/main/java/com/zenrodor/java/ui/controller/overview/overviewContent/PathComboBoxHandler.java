/*
 * Keeps the OK button of the list selection dialog in step with the combo box: each selection
 * event re-checks whether anything is selected.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;

/**
 * Selection Handler of the ComboBox - enables or disables the OK-Button depending on the selection
 *
 */
class PathComboBoxHandler implements EventHandler {

    final CustomDialog listSelectionDialog;
    final ComboBox comboBox;
    final AddProviderController controller;

    PathComboBoxHandler(AddProviderController controller, CustomDialog listSelectionDialog, ComboBox comboBox) {
        this.controller = controller;
        this.listSelectionDialog = listSelectionDialog;
        this.comboBox = comboBox;
    }

    @Override
    public void handle(Event event) {
        // OK is disabled exactly while the selected item is null; any selected item enables it,
        // even one with empty text.
        listSelectionDialog.setOkButtonDisabled(comboBox.getSelectionModel().getSelectedItem() == null);
    }
}
