/*
 * Forwards each change of a numeric value, together with the controller captured at creation, to
 * the static SettingsController._lambda$initialize$1.
 */
package com.zenrodor.java.ui.session.settings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class DpiSelectionListener implements ChangeListener<Number> {

    private final SettingsController controller;

    private DpiSelectionListener(SettingsController controller) {
        this.controller = controller;
    }

    public static ChangeListener<Number> create(SettingsController controller) {
        // Returns a new instance on every call, since each one is bound to its own controller.
        return new DpiSelectionListener(controller);
    }

    @Override
    public final void changed(ObservableValue observable, Number oldValue, Number newValue) {
        SettingsController._lambda$initialize$1(this.controller, observable, oldValue, newValue);
    }
}
