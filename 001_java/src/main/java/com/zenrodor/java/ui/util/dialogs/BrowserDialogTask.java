/*
 * Bundles eight references, among them the CancelToken held as account and a BrowserItem, into a
 * Runnable whose only work is one call of DialogFactory.onBrowserDialogTask. Construction goes
 * through create because the constructor is private. The fields are final, so each run forwards
 * the same objects. No state is shared with other tasks, and two tasks built from the same
 * arguments differ only in identity.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.ProgressDialog;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;

import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Runnable that hands its captured values to {@link DialogFactory#onBrowserDialogTask}.
 */
final class BrowserDialogTask implements Runnable {

    /**
     * the browser controller
     */
    private final AbstractBrowserController browserController;

    /**
     * the text field
     */
    private final TextField textField;

    /**
     * the cancel token
     */
    private final CancelToken account;

    /**
     * the progress dialog
     */
    private final ProgressDialog progressDialog;

    /**
     * the progress bar
     */
    private final ProgressBar progressBar;

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * the browser item
     */
    private final BrowserItem item;

    /**
     * the pane
     */
    private final Pane pane;

    /**
     * Immutable constructor
     * @param browserController the browser controller
     * @param textField the text field
     * @param account the cancel token
     * @param progressDialog the progress dialog
     * @param progressBar the progress bar
     * @param dialog the dialog
     * @param item the browser item
     * @param pane the pane
     */
    private BrowserDialogTask(final AbstractBrowserController browserController,  final TextField textField, final CancelToken account,
                              final ProgressDialog progressDialog,  final ProgressBar progressBar,  final CustomDialog dialog, final BrowserItem item, final Pane pane) {

        // Each parameter is stored as received, with no null checks and no copying, so a null
        // surfaces only when the factory method uses it, not when the task is built.
        this.browserController = browserController;
        this.textField = textField;
        this.account = account;
        this.progressDialog = progressDialog;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.item = item;
        this.pane = pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {

        // Fields go out in the same order create received them, with account, the CancelToken, in
        // third place. If run is invoked more than once, it simply repeats this call with
        // identical arguments.
        DialogFactory.onBrowserDialogTask(this.browserController, this.textField, this.account, this.progressDialog, this.progressBar, this.dialog, this.item, this.pane);
    }

    /**
     * Creates a new {@link BrowserDialogTask} for the given parameters.
     * @param browserController the browser controller
     * @param textField the text field
     * @param account the cancel token
     * @param progressDialog the progress dialog
     * @param progressBar the progress bar
     * @param dialog the dialog
     * @param item the browser item
     * @param pane the pane
     * @return the newly generated {@link BrowserDialogTask}
     */
    public static Runnable create(final AbstractBrowserController browserController,  final TextField textField, final CancelToken account,
                                     final ProgressDialog progressDialog,  final ProgressBar progressBar,  final CustomDialog dialog, final BrowserItem item, final Pane pane) {

        // The task is returned typed as Runnable, so callers can only run it and cannot read the
        // captured references.
        return new BrowserDialogTask(browserController, textField, account, progressDialog, progressBar, dialog, item, pane);
    }
}
