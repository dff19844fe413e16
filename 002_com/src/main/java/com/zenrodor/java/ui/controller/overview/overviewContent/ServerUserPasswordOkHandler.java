/*
 * Sends the server, user name and password the user entered to the credentials callback when the
 * OK action of that dialog fires. It only reads the three fields and does not validate them.
 */
package com.zenrodor.java.ui.controller.overview.overviewContent;

import com.zenrodor.java.callbacks.ServerUserPasswordCallback;
import com.zenrodor.java.ui.util.ui.AdvancedPasswordField;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

/**
 * Hands serverField, usernameField and passwordField to its listener when the OK-Button of
 * showServerUserPasswordInput is clicked
 *
 */
class ServerUserPasswordOkHandler implements EventHandler {

    final ServerUserPasswordCallback listener;
    final TextField serverField;
    final TextField usernameField;
    final AdvancedPasswordField passwordField;
    final AddProviderController controller;

    /**
     * The order here is server, user name, password, the same order in which they are handed to
     * onCredentials.
     */
    ServerUserPasswordOkHandler(AddProviderController controller, ServerUserPasswordCallback listener,
            TextField serverField, TextField usernameField, AdvancedPasswordField passwordField) {
        this.controller = controller;
        this.listener = listener;
        this.serverField = serverField;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    @Override
    public void handle(Event event) {
        // The texts are read at click time, so they are whatever the fields hold when OK is
        // pressed. Empty values are normally kept out because ServerUserPasswordInputListener
        // disables OK until all three are filled.
        listener.onCredentials(serverField.getText(), usernameField.getText(), passwordField.getText());
    }
}
