/*
 * Turns eight references into a Runnable that, when run, forwards them all to
 * DialogFactory.onProgressBrowserTask. It carries the same values as ProgressDialogTask plus a
 * BrowserItem, which travels just before the pane in every parameter list. The constructor is
 * private, so create is the only entry point. The final fields mean each run repeats one identical
 * call.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.ProgressDialog;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;

import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Runnable that hands its captured values to {@link DialogFactory#onProgressBrowserTask}.
 */
final class ProgressBrowserTask implements Runnable {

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
     * the browser item
     */
    private final BrowserItem item;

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
     * @param item the browser item
     * @param pane the pane
     */
    private ProgressBrowserTask(final ProgressDialog progressDialog, final RemoteFolder fileNode,
             final TextField textField, final ProgressBar progressBar,  final CustomDialog dialog,
             final AbstractBrowserController browserController, final BrowserItem item, final Pane pane) {

        // These are plain reference assignments with no copies and no null checks, so whatever
        // create was given, including null, is what the factory later receives.
        this.progressDialog = progressDialog;
        this.fileNode = fileNode;
        this.textField = textField;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.browserController = browserController;
        this.item = item;
        this.pane = pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {

        // Nothing is computed here; all behaviour lives in onProgressBrowserTask. Keep the
        // argument order equal to the constructor's, where item sits between browserController and
        // pane. ProgressDialogTask forwards the same list without item.
        DialogFactory.onProgressBrowserTask(this.progressDialog, this.fileNode, this.textField, this.progressBar, this.dialog, this.browserController, this.item, this.pane);
    }

    /**
     * Creates a new {@link ProgressBrowserTask} for the given parameters.
     * @param progressDialog the progress dialog
     * @param fileNode the remote folder
     * @param textField the text field
     * @param progressBar the progress bar
     * @param dialog the dialog
     * @param browserController the browser controller
     * @param item the browser item
     * @param pane the pane
     * @return the newly generated {@link ProgressBrowserTask}
     */
    public static Runnable create(final ProgressDialog progressDialog, final RemoteFolder fileNode,
                                     final TextField textField, final ProgressBar progressBar,  final CustomDialog dialog,
                                     final AbstractBrowserController browserController, final BrowserItem item, final Pane pane) {

        // Each call hands back a new instance typed as Runnable, so the scheduling side sees only
        // run and cannot reach the captured fields.
        return new ProgressBrowserTask(progressDialog, fileNode, textField, progressBar, dialog, browserController, item, pane);
    }
}
