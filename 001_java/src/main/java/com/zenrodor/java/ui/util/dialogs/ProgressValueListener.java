/*
 * Adapts a raw ChangeListener so that every change of an observed value is forwarded, together
 * with the one captured ProgressDialog, to DialogFactory.onProgressValueChanged.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.ProgressDialog;
import com.zenrodor.java.ui.util.enums.DialogButton;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Change listener that hands each change to {@link DialogFactory#onProgressValueChanged}.
 */
final class ProgressValueListener implements ChangeListener {

    /**
     * the progress dialog
     */
    private final ProgressDialog progressDialog;

    /**
     * Immutable constructor
     * @param progressDialog the progress dialog
     */
    private ProgressValueListener(final ProgressDialog progressDialog) {

        this.progressDialog = progressDialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void changed(final ObservableValue observableValue, final Object oldValue, final Object newValue) {

        // Old and new values are cast to DialogButton, so the listener must only observe a value
        // holding a DialogButton or null; any other type throws ClassCastException here, before
        // the factory is reached.
        DialogFactory.onProgressValueChanged(this.progressDialog, observableValue, (DialogButton) oldValue, (DialogButton) newValue);
    }

    /**
     * Creates a new {@link ProgressValueListener} for the given parameters.
     * @param progressDialog the progress dialog
     * @return the newly generated {@link ProgressValueListener}
     */
    public static ChangeListener create(final ProgressDialog progressDialog) {

        // Each call builds a separate listener, so removing it later needs the same instance that
        // was added.
        return new ProgressValueListener(progressDialog);
    }
}
