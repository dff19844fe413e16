/*
 * Keeps the OK button of a single-field input dialog in step with that field: each text change
 * re-checks whether the field is empty.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * Sets the buttons enabled or disabled, based on the state of the input fields
 *
 */
class InputFieldListener implements ChangeListener<String> {

    final CustomDialog inputFieldDialog;

    final TextField textField;
    final AddProviderController controller;

    InputFieldListener(AddProviderController controller, CustomDialog inputFieldDialog, TextField textField) {
        this.controller = controller;
        this.inputFieldDialog = inputFieldDialog;
        this.textField = textField;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // The new value is ignored and the field's current text is read instead. Example: ""
        // disables OK, while " " (one space) enables it, because nothing is trimmed.
        inputFieldDialog.setOkButtonDisabled(textField.getText().equals(""));
    }
}
