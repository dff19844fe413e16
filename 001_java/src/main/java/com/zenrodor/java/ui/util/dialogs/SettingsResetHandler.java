/*
 * Reacts to an action by handing only the captured SettingsController and the event to
 * DialogFactory.onSettingsReset; no dialog or control is involved.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.session.settings.SettingsController;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Event handler that hands each event to {@link DialogFactory#onSettingsReset}.
 */
final class SettingsResetHandler implements EventHandler {

    /**
     * the settings controller
     */
    private final SettingsController settingsController;

    /**
     * Immutable constructor
     * @param settingsController the settings controller
     */
    private SettingsResetHandler(final SettingsController settingsController) {

        this.settingsController = settingsController;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // The cast to ActionEvent makes this usable only on action events; other events throw
        // ClassCastException.
        DialogFactory.onSettingsReset(this.settingsController, (ActionEvent) event);
    }

    /**
     * Creates a new {@link SettingsResetHandler} for the given parameters.
     * @param settingsController the settings controller
     * @return the newly generated {@link SettingsResetHandler}
     */
    public static EventHandler create(final SettingsController settingsController) {

        // Returns a stateless wrapper around one controller, so a single instance may serve
        // several controls.
        return new SettingsResetHandler(settingsController);
    }
}
