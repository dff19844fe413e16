/*
 * Connects a close action to DialogFactory.onDialogClose for one captured CustomDialog.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Event handler that hands each event to {@link DialogFactory#onDialogClose}.
 */
final class DialogCloseHandler implements EventHandler {

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * Immutable constructor
     * @param dialog the dialog
     */
    private DialogCloseHandler(final CustomDialog dialog) {

        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // Only an ActionEvent may arrive; the cast rejects other events with ClassCastException,
        // so register this on an onAction property such as a button's.
        DialogFactory.onDialogClose(this.dialog, (ActionEvent) event);
    }

    /**
     * Creates a new {@link DialogCloseHandler} for the given parameters.
     * @param dialog the dialog
     * @return the newly generated {@link DialogCloseHandler}
     */
    public static EventHandler create(final CustomDialog dialog) {

        // Each call creates its own handler bound to the given dialog.
        return new DialogCloseHandler(dialog);
    }
}
