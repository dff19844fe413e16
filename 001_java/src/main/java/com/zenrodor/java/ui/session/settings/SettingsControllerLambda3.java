package com.zenrodor.java.ui.session.settings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class SettingsControllerLambda3 implements ChangeListener<Number> {

    private static final SettingsControllerLambda3 instance = new SettingsControllerLambda3();

    private SettingsControllerLambda3() {}

    public static ChangeListener<Number> create() {
        return instance;
    }

    @Override
    public final void changed(ObservableValue observable, Number oldValue, Number newValue) {
        SettingsController._lambda$initialize$2(observable, oldValue, newValue);
    }
}
