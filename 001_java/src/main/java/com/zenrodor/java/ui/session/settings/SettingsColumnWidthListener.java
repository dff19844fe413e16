/*
 * Forwards each change of a numeric value, together with the controller bound at creation, to the
 * static SettingsController._lambda$initialize$4.
 */
package com.zenrodor.java.ui.session.settings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class SettingsColumnWidthListener implements ChangeListener<Number> {

    private final SettingsController controller;

    private SettingsColumnWidthListener(SettingsController controller) {
        this.controller = controller;
    }

    public static ChangeListener<Number> create(SettingsController controller) {
        return new SettingsColumnWidthListener(controller);
    }

    @Override
    public final void changed(ObservableValue observable, Number oldValue, Number newValue) {
        // Values are passed as Number without conversion, which leaves any rounding or unit
        // handling to the called method.
        SettingsController._lambda$initialize$4(this.controller, observable, oldValue, newValue);
    }
}
