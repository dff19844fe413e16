/*
 * Forwards a confirming action to DialogFactory.onAccountConfirm, together with the CancelToken
 * held under the name account and the dialog the handler was created for.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Event handler that hands each event to {@link DialogFactory#onAccountConfirm}.
 */
final class AccountConfirmHandler implements EventHandler {

    /**
     * the cancel token
     */
    private final CancelToken account;

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * Immutable constructor
     * @param account the cancel token
     * @param dialog the dialog
     */
    private AccountConfirmHandler(final CancelToken account, final CustomDialog dialog) {

        // Both fields are final, so the handler stays tied to one token and one dialog for its
        // whole life.
        this.account = account;
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // Requires an ActionEvent; anything else fails the cast before the factory is called.
        DialogFactory.onAccountConfirm(this.account, this.dialog, (ActionEvent) event);
    }

    /**
     * Creates a new {@link AccountConfirmHandler} for the given parameters.
     * @param account the cancel token
     * @param dialog the dialog
     * @return the newly generated {@link AccountConfirmHandler}
     */
    public static EventHandler create(final CancelToken account, final CustomDialog dialog) {

        return new AccountConfirmHandler(account, dialog);
    }
}
