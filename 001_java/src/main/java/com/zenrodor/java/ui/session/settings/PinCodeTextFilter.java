/*
 * Filters edits for a JavaFX TextFormatter by returning whatever
 * SettingsController._lambda$onPinProtectionClicked$5 makes of each Change.
 */
package com.zenrodor.java.ui.session.settings;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

final class PinCodeTextFilter implements UnaryOperator<TextFormatter.Change> {

    private static final PinCodeTextFilter instance = new PinCodeTextFilter();

    private PinCodeTextFilter() {}

    public static UnaryOperator<TextFormatter.Change> create() {
        return instance;
    }

    @Override
    public final TextFormatter.Change apply(TextFormatter.Change change) {
        // Under TextFormatter rules, a null result rejects the edit and a returned Change is
        // applied.
        return SettingsController._lambda$onPinProtectionClicked$5(change);
    }
}
