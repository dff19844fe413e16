/*
 * Captures the controller, a VBox, two validators, three password fields and the dialog when
 * created. On every event it forwards all of them, plus the event, to the static
 * SettingsController._lambda$changePassword$10. The object only carries this state from creation
 * to the event, and all handling lives in the called method.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.TextValidationController;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.layout.VBox;

final class ChangePasswordOkHandler implements EventHandler<Event> {

    private final SettingsController controller;
    private final VBox box;
    private final TextValidationController passwordValidator;
    private final TextValidationController confirmValidator;
    private final AdvancedPasswordField passwordField;
    private final AdvancedPasswordField newPasswordField;
    private final AdvancedPasswordField confirmField;
    private final CustomDialog dialog;

    /**
     * Three fields share the AdvancedPasswordField type and two share TextValidationController, so
     * the compiler cannot catch arguments given in the wrong order; callers of create must keep
     * this order.
     */
    private ChangePasswordOkHandler(SettingsController controller, VBox box, TextValidationController passwordValidator, TextValidationController confirmValidator, AdvancedPasswordField passwordField, AdvancedPasswordField newPasswordField, AdvancedPasswordField confirmField, CustomDialog dialog) {
        this.controller = controller;
        this.box = box;
        this.passwordValidator = passwordValidator;
        this.confirmValidator = confirmValidator;
        this.passwordField = passwordField;
        this.newPasswordField = newPasswordField;
        this.confirmField = confirmField;
        this.dialog = dialog;
    }

    public static EventHandler<Event> create(SettingsController controller, VBox box, TextValidationController passwordValidator, TextValidationController confirmValidator, AdvancedPasswordField passwordField, AdvancedPasswordField newPasswordField, AdvancedPasswordField confirmField, CustomDialog dialog) {
        return new ChangePasswordOkHandler(controller, box, passwordValidator, confirmValidator, passwordField, newPasswordField, confirmField, dialog);
    }

    @Override
    public final void handle(Event event) {
        // The event is passed through unchanged as the last argument.
        SettingsController._lambda$changePassword$10(this.controller, this.box, this.passwordValidator, this.confirmValidator, this.passwordField, this.newPasswordField, this.confirmField, this.dialog, event);
    }
}
