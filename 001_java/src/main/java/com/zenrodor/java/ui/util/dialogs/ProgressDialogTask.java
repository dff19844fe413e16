/*
 * Packages seven UI and controller references into a Runnable, so that a later call of
 * DialogFactory.onProgressDialogTask can be scheduled or passed around as a plain task. The
 * private constructor makes create the only way to build one, and create exposes only the Runnable
 * interface. Every field is final and set once, so each run forwards exactly the objects given to
 * create, in the same order, however often it runs.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.ProgressDialog;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;

import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Runnable that hands its captured values to {@link DialogFactory#onProgressDialogTask}.
 */
final class ProgressDialogTask implements Runnable {

    /**
     * the progress dialog
     */
    private final ProgressDialog progressDialog;

    /**
     * the remote folder
     */
    private final RemoteFolder fileNode;

    /**
     * the text field
     */
    private final TextField textField;

    /**
     * the progress bar
     */
    private final ProgressBar progressBar;

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * the browser controller
     */
    private final AbstractBrowserController browserController;

    /**
     * the pane
     */
    private final Pane pane;

    /**
     * Immutable constructor
     * @param progressDialog the progress dialog
     * @param fileNode the remote folder
     * @param textField the text field
     * @param progressBar the progress bar
     * @param dialog the dialog
     * @param browserController the browser controller
     * @param pane the pane
     */
    private ProgressDialogTask(final ProgressDialog progressDialog, final RemoteFolder fileNode,
             final TextField textField, final ProgressBar progressBar,  final CustomDialog dialog,
             final AbstractBrowserController browserController, final Pane pane) {

        // References are stored as given, with no null checks and no copying, so a null argument
        // reaches DialogFactory unchanged when run is called.
        this.progressDialog = progressDialog;
        this.fileNode = fileNode;
        this.textField = textField;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.browserController = browserController;
        this.pane = pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {

        // Arguments go out in the same order they came into create, so a change to the signature
        // of onProgressDialogTask means changing the fields, the constructor and create together.
        DialogFactory.onProgressDialogTask(this.progressDialog, this.fileNode, this.textField, this.progressBar, this.dialog, this.browserController, this.pane);
    }

    /**
     * Creates a new {@link ProgressDialogTask} for the given parameters.
     * @param progressDialog the progress dialog
     * @param fileNode the remote folder
     * @param textField the text field
     * @param progressBar the progress bar
     * @param dialog the dialog
     * @param browserController the browser controller
     * @param pane the pane
     * @return the newly generated {@link ProgressDialogTask}
     */
    public static Runnable create(final ProgressDialog progressDialog, final RemoteFolder fileNode,
                                     final TextField textField, final ProgressBar progressBar,  final CustomDialog dialog,
                                     final AbstractBrowserController browserController, final Pane pane) {

        // A fresh task is built on every call and nothing is cached, so two calls with the same
        // arguments give two distinct but equivalent Runnables.
        return new ProgressDialogTask(progressDialog, fileNode, textField, progressBar, dialog, browserController, pane);
    }
}
