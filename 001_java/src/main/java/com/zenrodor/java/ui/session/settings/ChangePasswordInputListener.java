/*
 * Reacts to each change of a string value by passing the dialog, the three password fields, and
 * the observable with its old and new text to the static
 * SettingsController._lambda$changePassword$9. It holds no controller, so the called method works
 * only from the dialog, the fields and the change.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class ChangePasswordInputListener implements ChangeListener<String> {

    private final CustomDialog dialog;
    private final AdvancedPasswordField passwordField;
    private final AdvancedPasswordField newPasswordField;
    private final AdvancedPasswordField confirmField;

    private ChangePasswordInputListener(CustomDialog dialog, AdvancedPasswordField passwordField, AdvancedPasswordField newPasswordField, AdvancedPasswordField confirmField) {
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.newPasswordField = newPasswordField;
        this.confirmField = confirmField;
    }

    public static ChangeListener<String> create(CustomDialog dialog, AdvancedPasswordField passwordField, AdvancedPasswordField newPasswordField, AdvancedPasswordField confirmField) {
        return new ChangePasswordInputListener(dialog, passwordField, newPasswordField, confirmField);
    }

    @Override
    public final void changed(ObservableValue observable, String oldValue, String newValue) {
        // The three fields are passed in the order passwordField, newPasswordField, confirmField.
        // They share one type, so a swap in create would not be caught and would silently mix up
        // their roles.
        SettingsController._lambda$changePassword$9(this.dialog, this.passwordField, this.newPasswordField, this.confirmField, observable, oldValue, newValue);
    }
}
