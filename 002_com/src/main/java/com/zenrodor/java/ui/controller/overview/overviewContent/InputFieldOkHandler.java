package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.callbacks.InputFieldCallback;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

/**
 * Stores the input as local folder and hands it to its listener when the OK-Button of showInputField is clicked
 *
 */
class InputFieldOkHandler implements EventHandler {

    final TextField textField;
    final InputFieldCallback listener;
    final AddProviderController controller;

    InputFieldOkHandler(AddProviderController controller, TextField textField, InputFieldCallback listener) {
        this.controller = controller;
        this.textField = textField;
        this.listener = listener;
    }

    @Override
    public void handle(Event event) {
        controller.localFolder = textField.getText();
        listener.onUrlReceived(textField.getText());
    }
}
