/*
 * Keeps the OK button of the server, user and password dialog in step with its three fields. On
 * any text change, it re-reads all three fields and enables OK only when none of them is empty.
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
class ServerUserPasswordInputListener implements ChangeListener<String> {

    /**
     * Every field is read at each change rather than relying on newValue, so one instance can
     * serve as the listener of all three fields.
     */
    final CustomDialog serverUserPasswordDialog;
    final TextField serverField;
    final AdvancedPasswordField passwordField;
    final TextField usernameField;
    final AddProviderController controller;

    /**
     * The constructor takes the password field before the user name field, unlike
     * ServerUserPasswordOkHandler, so mind the argument order.
     */
    ServerUserPasswordInputListener(AddProviderController controller, CustomDialog serverUserPasswordDialog,
            TextField serverField, AdvancedPasswordField passwordField, TextField usernameField) {

        this.controller = controller;
        this.serverUserPasswordDialog = serverUserPasswordDialog;
        this.serverField = serverField;
        this.passwordField = passwordField;
        this.usernameField = usernameField;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // If any one field is "", OK is disabled. Example: server "a", user "b" and an empty
        // password give true, so OK stays disabled; filling the password gives false. Spaces count
        // as content.
        serverUserPasswordDialog.setOkButtonDisabled(serverField.getText().equals("")
                || passwordField.getText().equals("") || usernameField.getText().equals(""));
    }
}
