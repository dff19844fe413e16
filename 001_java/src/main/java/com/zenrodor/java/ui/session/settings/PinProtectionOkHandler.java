/*
 * Captures the controller, two password fields and the dialog. On each event it forwards them,
 * with the event, to the static SettingsController._lambda$onPinProtectionClicked$7.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.PasswordField;

final class PinProtectionOkHandler implements EventHandler<Event> {

    private final SettingsController controller;
    private final PasswordField passwordField;
    private final PasswordField confirmField;
    private final CustomDialog dialog;

    /**
     * The constructor is private, so create is the single entry point, and each call builds a new
     * handler holding the given references.
     */
    private PinProtectionOkHandler(SettingsController controller, PasswordField passwordField, PasswordField confirmField, CustomDialog dialog) {
        this.controller = controller;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.dialog = dialog;
    }

    public static EventHandler<Event> create(SettingsController controller, PasswordField passwordField, PasswordField confirmField, CustomDialog dialog) {
        return new PinProtectionOkHandler(controller, passwordField, confirmField, dialog);
    }

    @Override
    public final void handle(Event event) {
        // Arguments follow field order, passwordField before confirmField, with the event last.
        SettingsController._lambda$onPinProtectionClicked$7(this.controller, this.passwordField, this.confirmField, this.dialog, event);
    }
}
