/*
 * Captures a browser controller, a CancelToken, a text field, a progress dialog, a dialog and a
 * pane, so that running it hands all six to DialogFactory.access$2700 in that order. It is a plain
 * Runnable, so whoever schedules it decides which thread it runs on, and the class adds no
 * synchronisation. All references are final and fixed at creation through create.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.extensions.ProgressDialog;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;

import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Runnable
 */
final class ProgressRunnable implements Runnable {

	private final AbstractBrowserController controller;
	/**
	 * The CancelToken is held under the name session and passed through unchanged; this class
	 * never checks or cancels it.
	 */
	private final CancelToken session;
	private final TextField field;
	private final ProgressDialog progressDialog;
	private final CustomDialog dialog;
	private final Pane pane;

	/**
	 * {@link ProgressRunnable}
	 *
	 * @param controller     {@link AbstractBrowserController}
	 * @param session        {@link CancelToken}
	 * @param field          {@link TextField}
	 * @param progressDialog {@link ProgressDialog}
	 * @param dialog         {@link CustomDialog}
	 * @param pane           {@link Pane}
	 */
	private ProgressRunnable(AbstractBrowserController controller, CancelToken session, TextField field, ProgressDialog progressDialog, CustomDialog dialog, Pane pane) {
		this.controller = controller;
		this.session = session;
		this.field = field;
		this.progressDialog = progressDialog;
		this.dialog = dialog;
		this.pane = pane;
	}

	/**
	 * Run
	 *
	 * @see Runnable#run
	 */
	@Override
	public final void run() {
		// Each run forwards the same captured objects, so running one instance twice repeats the
		// call with identical arguments.
		DialogFactory.access$2700(this.controller, this.session, this.field, this.progressDialog, this.dialog, this.pane);
	}

	/**
	 * create
	 *
	 * @param controller     {@link AbstractBrowserController}
	 * @param session        {@link CancelToken}
	 * @param field          {@link TextField}
	 * @param progressDialog {@link ProgressDialog}
	 * @param dialog         {@link CustomDialog}
	 * @param pane           {@link Pane}
	 *
	 * @return {@link Runnable}
	 */
	public static Runnable create(AbstractBrowserController controller, CancelToken session, TextField field, ProgressDialog progressDialog, CustomDialog dialog, Pane pane) {
		// The private constructor makes this the only entry point; no argument is validated before
		// storing.
		return new ProgressRunnable(controller, session, field, progressDialog, dialog, pane);
	}
}
