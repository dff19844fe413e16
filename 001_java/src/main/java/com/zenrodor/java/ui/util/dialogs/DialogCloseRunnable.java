/*
 * Stores a pane and a dialog so that running it later passes both to DialogFactory.access$1700.
 * The references are final, set once through create, and the class adds no threading of its own.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.scene.layout.Pane;

/**
 * Runnable that forwards the pane and dialog to {@link DialogFactory}.
 */
final class DialogCloseRunnable implements Runnable {

	private final Pane pane;
	private final CustomDialog dialog;

	/**
	 * {@link DialogCloseRunnable}
	 *
	 * @param pane   {@link Pane}
	 * @param dialog {@link CustomDialog}
	 */
	private DialogCloseRunnable(Pane pane, CustomDialog dialog) {
		this.pane = pane;
		this.dialog = dialog;
	}

	/**
	 * Run
	 *
	 * @see Runnable#run()
	 */
	@Override
	public final void run() {
		// Nothing is cleared after the call, so running the same instance again forwards the same
		// pane and dialog a second time.
		DialogFactory.access$1700(pane, dialog);
	}

	/**
	 * create
	 *
	 * @param pane   {@link Pane}
	 * @param dialog {@link CustomDialog}
	 *
	 * @return {@link Runnable}
	 */
	public static Runnable create(Pane pane, CustomDialog dialog) {
		return new DialogCloseRunnable(pane, dialog);
	}
}
