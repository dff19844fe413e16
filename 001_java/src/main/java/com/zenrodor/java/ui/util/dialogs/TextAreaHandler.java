/*
 * Forwards every event it receives, uncast, with a captured TextArea, dialog and
 * SettingsController to DialogFactory.onTextAreaEvent. Because the event type is left open, the
 * same handler can be attached for key, mouse or action events of the text area without a
 * ClassCastException here.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.settings.SettingsController;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;

/**
 * Event handler that hands each event to {@link DialogFactory#onTextAreaEvent}.
 */
final class TextAreaHandler implements EventHandler {

    /**
     * a text area
     */
    private final TextArea textArea;

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * the settings controller
     */
    private final SettingsController settingsController;

    /**
     * Immutable constructor
     * @param textArea a text area
     * @param dialog the dialog
     * @param settingsController the settings controller
     */
    private TextAreaHandler(final TextArea textArea, final CustomDialog dialog, final SettingsController settingsController) {

        // The parameter order is text area, dialog, controller, and the factory call keeps that
        // order; all three stay fixed for the handler's life.
        this.textArea = textArea;
        this.dialog = dialog;
        this.settingsController = settingsController;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // No filtering happens here, so every event delivered to the handler reaches the factory.
        DialogFactory.onTextAreaEvent(this.textArea, this.dialog, this.settingsController, event);
    }

    /**
     * Creates a new {@link TextAreaHandler} for the given parameters.
     * @param textArea a text area
     * @param dialog the dialog
     * @param settingsController the settings controller
     * @return the newly generated {@link TextAreaHandler}
     */
    public static EventHandler create(final TextArea textArea, final CustomDialog dialog, final SettingsController settingsController) {

        return new TextAreaHandler(textArea, dialog, settingsController);
    }
}
