/*
 * Passes the captured dialog and text field, along with each change of a string value, to the
 * static SettingsController._lambda$changeFirstName$11.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

final class FirstNameInputListener implements ChangeListener<String> {

    private final CustomDialog dialog;
    private final TextField field;

    private FirstNameInputListener(CustomDialog dialog, TextField field) {
        this.dialog = dialog;
        this.field = field;
    }

    public static ChangeListener<String> create(CustomDialog dialog, TextField field) {
        return new FirstNameInputListener(dialog, field);
    }

    @Override
    public final void changed(ObservableValue observable, String oldValue, String newValue) {
        // The old and new values arrive exactly as the observable reported them, and nothing is
        // filtered here.
        SettingsController._lambda$changeFirstName$11(this.dialog, this.field, observable, oldValue, newValue);
    }
}
