/*
 * Forwards the user's choice from the list selection dialog: on the OK action, it passes the combo
 * box's selected index to the selection callback.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.callbacks.ListSelectionCallback;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;

/**
 * Handles the event of the Dialog Button, forwards the selected index to its listener
 *
 */
class PathSelectionOkHandler implements EventHandler<ActionEvent> {

    final ListSelectionCallback listener;
    final ComboBox comboBox;
    final AddProviderController controller;

    PathSelectionOkHandler(AddProviderController controller, ListSelectionCallback listener, ComboBox comboBox) {
        this.controller = controller;
        this.listener = listener;
        this.comboBox = comboBox;
    }

    @Override
    public void handle(ActionEvent event) {
        // The index is passed, not the item. With nothing selected, the JavaFX selection model
        // reports -1, which PathComboBoxHandler prevents by keeping OK disabled.
        listener.onSelected(comboBox.getSelectionModel().getSelectedIndex());
    }

}
