/*
 * Lets the action of one settings text field trigger DialogFactory.onSettingsFieldAction with the
 * field, the SettingsController, the dialog and a pane, all captured when the handler was made. It
 * implements the raw EventHandler type, so the framework may hand it any Event. The cast in handle
 * limits it in practice to action events.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.settings.SettingsController;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Event handler that hands each event to {@link DialogFactory#onSettingsFieldAction}.
 */
final class SettingsFieldHandler implements EventHandler {

    /**
     * the text field
     */
    private final TextField textField;

    /**
     * the settings controller
     */
    private final SettingsController settingsController;

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * the pane
     */
    private final Pane pane;

    /**
     * Immutable constructor
     * @param textField the text field
     * @param settingsController the settings controller
     * @param dialog the dialog
     * @param pane the pane
     */
    private SettingsFieldHandler(final TextField textField, final SettingsController settingsController, final CustomDialog dialog,
                               final Pane pane) {

        // References are kept as passed and never replaced, so the handler always acts on the same
        // field, controller, dialog and pane.
        this.textField = textField;
        this.settingsController = settingsController;
        this.dialog = dialog;
        this.pane = pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // Because of the cast, this handler belongs on an action property such as a text field's
        // onAction; registered for another event type, it throws ClassCastException before
        // reaching the factory.
        DialogFactory.onSettingsFieldAction(this.textField, this.settingsController, this.dialog, this.pane, (ActionEvent) event);
    }

    /**
     * Creates a new {@link SettingsFieldHandler} for the given parameters.
     * @param textField the text field
     * @param settingsController the settings controller
     * @param dialog the dialog
     * @param pane the pane
     * @return the newly generated {@link SettingsFieldHandler}
     */
    public static EventHandler create(final TextField textField, final SettingsController settingsController, final CustomDialog dialog,
                                      final Pane pane) {

        return new SettingsFieldHandler(textField, settingsController, dialog, pane);
    }
}
