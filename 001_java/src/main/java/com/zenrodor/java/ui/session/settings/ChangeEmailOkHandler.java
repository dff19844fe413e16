/*
 * Event handler that holds two validators, the email and password fields and a dialog, all fixed
 * at creation. On each event it hands them, with the event, to the static
 * SettingsController._lambda$changeEmail$16. It keeps no other state and returns nothing itself,
 * so what the event leads to is decided in that method.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.TextValidationController;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

final class ChangeEmailOkHandler implements EventHandler<Event> {

    private final SettingsController controller;
    private final TextValidationController passwordValidator;
    private final TextValidationController emailValidator;
    private final TextField emailField;
    private final AdvancedPasswordField passwordField;
    private final CustomDialog dialog;

    /**
     * Private, so create is the only way to build one; the arguments are stored as given.
     */
    private ChangeEmailOkHandler(SettingsController controller, TextValidationController passwordValidator, TextValidationController emailValidator, TextField emailField, AdvancedPasswordField passwordField, CustomDialog dialog) {
        this.controller = controller;
        this.passwordValidator = passwordValidator;
        this.emailValidator = emailValidator;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }

    public static EventHandler<Event> create(SettingsController controller, TextValidationController passwordValidator, TextValidationController emailValidator, TextField emailField, AdvancedPasswordField passwordField, CustomDialog dialog) {
        return new ChangeEmailOkHandler(controller, passwordValidator, emailValidator, emailField, passwordField, dialog);
    }

    @Override
    public final void handle(Event event) {
        // Arguments go in the same order as the fields, with the event last, and that order must
        // match the called method's parameter list.
        SettingsController._lambda$changeEmail$16(this.controller, this.passwordValidator, this.emailValidator, this.emailField, this.passwordField, this.dialog, event);
    }
}
