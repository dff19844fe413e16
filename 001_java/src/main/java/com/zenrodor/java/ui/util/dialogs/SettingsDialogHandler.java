/*
 * Forwards an event, with a SettingsController and two captured dialogs, to
 * DialogFactory.onSettingsDialogEvent. Unlike most handlers here, it does not cast the event. It
 * can therefore be registered for any event type, and the factory receives the event as a plain
 * Event.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.settings.SettingsController;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Event handler that hands each event to {@link DialogFactory#onSettingsDialogEvent}.
 */
final class SettingsDialogHandler implements EventHandler {

    /**
     * the settings controller
     */
    private final SettingsController settingsController;

    /**
     * the first dialog
     */
    private final CustomDialog dialog;

    /**
     * the second dialog
     */
    private final CustomDialog secondDialog;

    /**
     * Immutable constructor
     * @param settingsController the settings controller
     * @param dialog the first dialog
     * @param secondDialog the second dialog
     */
    private SettingsDialogHandler(final SettingsController settingsController, final CustomDialog dialog, final CustomDialog secondDialog) {

        // The two dialogs share a type and differ only by position: the first argument becomes
        // dialog, the second secondDialog.
        this.settingsController = settingsController;
        this.dialog = dialog;
        this.secondDialog = secondDialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // The event passes through untouched; the order of the two dialogs here must stay as in
        // the constructor.
        DialogFactory.onSettingsDialogEvent(this.settingsController, this.dialog, this.secondDialog, event);
    }

    /**
     * Creates a new {@link SettingsDialogHandler} for the given parameters.
     * @param settingsController the settings controller
     * @param dialog the first dialog
     * @param secondDialog the second dialog
     * @return the newly generated {@link SettingsDialogHandler}
     */
    public static EventHandler create(final SettingsController settingsController, final CustomDialog dialog, final CustomDialog secondDialog) {

        return new SettingsDialogHandler(settingsController, dialog, secondDialog);
    }
}
