/*
 * Forwards each action event, together with a captured SettingsController and dialog, to
 * DialogFactory.onSettingsAction; it holds no other state and decides nothing itself.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.settings.SettingsController;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Event handler that hands each event to {@link DialogFactory#onSettingsAction}.
 */
final class SettingsActionHandler implements EventHandler {

    /**
     * the settings controller
     */
    private final SettingsController settingsController;

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * Immutable constructor
     * @param settingsController the settings controller
     * @param dialog the dialog
     */
    private SettingsActionHandler(final SettingsController settingsController, final CustomDialog dialog) {

        // Both references are final and stored unchecked, so a null here only shows up when the
        // factory method runs.
        this.settingsController = settingsController;
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // Only ActionEvent instances may arrive; any other event type fails the cast with
        // ClassCastException.
        DialogFactory.onSettingsAction(this.settingsController, this.dialog, (ActionEvent) event);
    }

    /**
     * Creates a new {@link SettingsActionHandler} for the given parameters.
     * @param settingsController the settings controller
     * @param dialog the dialog
     * @return the newly generated {@link SettingsActionHandler}
     */
    public static EventHandler create(final SettingsController settingsController, final CustomDialog dialog) {

        // The handler is returned as the raw EventHandler interface, ready to assign to an
        // onAction property.
        return new SettingsActionHandler(settingsController, dialog);
    }
}
