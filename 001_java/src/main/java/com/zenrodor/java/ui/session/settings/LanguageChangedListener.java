/*
 * Forwards each change of a Boolean value, together with the controller captured by create, to the
 * static SettingsController._lambda$initialize$3.
 */
package com.zenrodor.java.ui.session.settings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class LanguageChangedListener implements ChangeListener<Boolean> {

    private final SettingsController controller;

    private LanguageChangedListener(SettingsController controller) {
        this.controller = controller;
    }

    public static ChangeListener<Boolean> create(SettingsController controller) {
        return new LanguageChangedListener(controller);
    }

    @Override
    public final void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // The old and new values are boxed Booleans passed on without unboxing, so a null value
        // reaches the called method untouched.
        SettingsController._lambda$initialize$3(this.controller, observable, oldValue, newValue);
    }
}
