package com.zenrodor.java.ui.session.settings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class SettingsControllerLambda4 implements ChangeListener<Boolean> {

    private final SettingsController controller;

    private SettingsControllerLambda4(SettingsController controller) {
        this.controller = controller;
    }

    public static ChangeListener<Boolean> create(SettingsController controller) {
        return new SettingsControllerLambda4(controller);
    }

    @Override
    public final void changed(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        SettingsController._lambda$initialize$3(this.controller, observable, oldValue, newValue);
    }
}
