/*
 * Passes the dialog, two PasswordField inputs, and each change of a string value to the static
 * SettingsController._lambda$onPinProtectionClicked$6.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.PasswordField;

final class PinCodeInputListener implements ChangeListener<String> {

    private final CustomDialog dialog;
    private final PasswordField passwordField;
    private final PasswordField confirmField;

    /**
     * Both fields are plain PasswordField of one type, so create must receive passwordField before
     * confirmField.
     */
    private PinCodeInputListener(CustomDialog dialog, PasswordField passwordField, PasswordField confirmField) {
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
    }

    public static ChangeListener<String> create(CustomDialog dialog, PasswordField passwordField, PasswordField confirmField) {
        return new PinCodeInputListener(dialog, passwordField, confirmField);
    }

    @Override
    public final void changed(ObservableValue observable, String oldValue, String newValue) {
        // The observable is forwarded as well, so the called method receives the source of the
        // change along with its old and new text.
        SettingsController._lambda$onPinProtectionClicked$6(this.dialog, this.passwordField, this.confirmField, observable, oldValue, newValue);
    }
}
