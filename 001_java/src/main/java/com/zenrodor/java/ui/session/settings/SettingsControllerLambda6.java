package com.zenrodor.java.ui.session.settings;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

final class SettingsControllerLambda6 implements UnaryOperator<TextFormatter.Change> {

    private static final SettingsControllerLambda6 instance = new SettingsControllerLambda6();

    private SettingsControllerLambda6() {}

    public static UnaryOperator<TextFormatter.Change> create() {
        return instance;
    }

    @Override
    public final TextFormatter.Change apply(TextFormatter.Change change) {
        return SettingsController._lambda$onPinProtectionClicked$5(change);
    }
}
