/*
 * Keeps the OK button of the user and password dialog in step with its two fields. On any text
 * change, it re-reads both fields and enables OK only when neither is empty.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.ui.controller.dialog.CustomDialog;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * Sets the buttons enabled or disabled, based on the state of the input fields
 *
 */
class UserPasswordInputListener implements ChangeListener<String> {

    final CustomDialog userPasswordDialog;
    final TextField textField;
    final AdvancedPasswordField passwordField;
    final AddProviderController controller;

    /**
     * The dialog, user name field and password field are held so the current text of both fields
     * can be read on every change.
     */
    UserPasswordInputListener(AddProviderController controller, CustomDialog userPasswordDialog, TextField textField, AdvancedPasswordField passwordField) {
        this.controller = controller;
        this.userPasswordDialog = userPasswordDialog;
        this.textField = textField;
        this.passwordField = passwordField;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // If either field is "", OK is disabled. Example: user "x" with an empty password gives
        // true, so OK stays off; typing one password character gives false. Spaces count as
        // content.
        userPasswordDialog.setOkButtonDisabled(textField.getText().equals("") || passwordField.getText().equals(""));
    }
}
