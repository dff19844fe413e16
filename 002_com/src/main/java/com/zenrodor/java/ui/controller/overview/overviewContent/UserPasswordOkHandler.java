/*
 * Sends the user name and password the user entered to the credentials callback when the OK action
 * of that dialog fires, without checking them.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

/**
 * Hands user name and password to its listener when the OK-Button of showUserPasswordInput is clicked
 *
 */
class UserPasswordOkHandler implements EventHandler {

    final UserPasswordCallback listener;
    final TextField textField;
    final AdvancedPasswordField passwordField;
    final AddProviderController controller;

    UserPasswordOkHandler(AddProviderController controller, UserPasswordCallback listener, TextField textField,
            AdvancedPasswordField passwordField) {
        this.controller = controller;
        this.listener = listener;
        this.textField = textField;
        this.passwordField = passwordField;
    }

    /**
     * The texts are read at click time; empty values are normally kept out because
     * UserPasswordInputListener disables OK until both fields are filled.
     */
    @Override
    public void handle(Event event) {
        // The user name comes first, then the password, matching the callback's argument order.
        listener.onCredentials(textField.getText(), passwordField.getText());
    }
}
