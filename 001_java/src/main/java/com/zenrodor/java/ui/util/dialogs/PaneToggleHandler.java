/*
 * Binds two panes, a SettingsController and a dialog to an action, so that each action event calls
 * DialogFactory.onPaneToggle with them. The handler itself changes nothing and keeps no state.
 * Repeated events therefore produce repeated calls with the same two panes.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.settings.SettingsController;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;

/**
 * Event handler that hands each event to {@link DialogFactory#onPaneToggle}.
 */
final class PaneToggleHandler implements EventHandler {

    /**
     * the first pane
     */
    private final Pane pane;

    /**
     * the second pane
     */
    private final Pane secondPane;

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
     * @param pane the first pane
     * @param secondPane the second pane
     * @param settingsController the settings controller
     * @param dialog the dialog
     */
    private PaneToggleHandler(final Pane pane, final Pane secondPane,
                              final SettingsController settingsController, final CustomDialog dialog) {

        // Both panes share a type, so only argument order separates pane from secondPane; swapping
        // them in create compiles but reverses their places in the factory call.
        this.pane = pane;
        this.secondPane = secondPane;
        this.settingsController = settingsController;
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // The event must be an ActionEvent, or the cast throws ClassCastException before the
        // factory runs.
        DialogFactory.onPaneToggle(this.pane, this.secondPane, this.settingsController, this.dialog, (ActionEvent) event);
    }

    /**
     * Creates a new {@link PaneToggleHandler} for the given parameters.
     * @param pane the first pane
     * @param secondPane the second pane
     * @param settingsController the settings controller
     * @param dialog the dialog
     * @return the newly generated {@link PaneToggleHandler}
     */
    public static EventHandler create(final Pane pane, final Pane secondPane,
                                      final SettingsController settingsController, final CustomDialog dialog) {

        // Each call returns a new handler bound to exactly these four objects.
        return new PaneToggleHandler(pane, secondPane, settingsController, dialog);
    }
}
