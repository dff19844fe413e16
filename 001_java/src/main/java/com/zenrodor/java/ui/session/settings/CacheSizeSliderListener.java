/*
 * Forwards every change of a numeric value to the static SettingsController._lambda$initialize$2,
 * passing the observable, old value and new value unchanged.
 */
package com.zenrodor.java.ui.session.settings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class CacheSizeSliderListener implements ChangeListener<Number> {

    /**
     * Holds no state, so every create call returns this one shared instance.
     */
    private static final CacheSizeSliderListener instance = new CacheSizeSliderListener();

    private CacheSizeSliderListener() {}

    public static ChangeListener<Number> create() {
        return instance;
    }

    @Override
    public final void changed(ObservableValue observable, Number oldValue, Number newValue) {
        SettingsController._lambda$initialize$2(observable, oldValue, newValue);
    }
}
