/*
 * On each change of a string value, passes the dialog, the password and email fields, the
 * validator, and the observable with its old and new text to the static
 * SettingsController._lambda$changeEmail$15. No controller is held, so the called method works
 * only from these captured objects and the change.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.TextValidationController;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

final class EmailInputListener implements ChangeListener<String> {

    private final CustomDialog dialog;
    private final AdvancedPasswordField passwordField;
    private final TextField emailField;
    private final TextValidationController validator;

    private EmailInputListener(CustomDialog dialog, AdvancedPasswordField passwordField, TextField emailField, TextValidationController validator) {
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.emailField = emailField;
        this.validator = validator;
    }

    public static ChangeListener<String> create(CustomDialog dialog, AdvancedPasswordField passwordField, TextField emailField, TextValidationController validator) {
        return new EmailInputListener(dialog, passwordField, emailField, validator);
    }

    @Override
    public final void changed(ObservableValue observable, String oldValue, String newValue) {
        // Both text values are handed on exactly as received, with no null or empty check here.
        SettingsController._lambda$changeEmail$15(this.dialog, this.passwordField, this.emailField, this.validator, observable, oldValue, newValue);
    }
}
