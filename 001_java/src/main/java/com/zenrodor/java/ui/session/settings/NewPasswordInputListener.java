/*
 * On each change of a string value, passes the dialog, three password fields, a
 * PasswordStrengthIndicator, and the observable with its old and new text to the static
 * SettingsController._lambda$changePassword$8. Because the indicator is captured, the called
 * method has it available on every edit.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.PasswordStrengthIndicator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class NewPasswordInputListener implements ChangeListener<String> {

    private final CustomDialog dialog;
    private final AdvancedPasswordField passwordField;
    private final AdvancedPasswordField newPasswordField;
    private final AdvancedPasswordField confirmField;
    private final PasswordStrengthIndicator indicator;

    /**
     * The three password fields share one type, so the order passwordField, newPasswordField,
     * confirmField in create is the only thing that tells them apart.
     */
    private NewPasswordInputListener(CustomDialog dialog, AdvancedPasswordField passwordField, AdvancedPasswordField newPasswordField, AdvancedPasswordField confirmField, PasswordStrengthIndicator indicator) {
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.newPasswordField = newPasswordField;
        this.confirmField = confirmField;
        this.indicator = indicator;
    }

    public static ChangeListener<String> create(CustomDialog dialog, AdvancedPasswordField passwordField, AdvancedPasswordField newPasswordField, AdvancedPasswordField confirmField, PasswordStrengthIndicator indicator) {
        return new NewPasswordInputListener(dialog, passwordField, newPasswordField, confirmField, indicator);
    }

    @Override
    public final void changed(ObservableValue observable, String oldValue, String newValue) {
        // The indicator goes after the three fields and before the observable and the old and new
        // values.
        SettingsController._lambda$changePassword$8(this.dialog, this.passwordField, this.newPasswordField, this.confirmField, this.indicator, observable, oldValue, newValue);
    }
}
