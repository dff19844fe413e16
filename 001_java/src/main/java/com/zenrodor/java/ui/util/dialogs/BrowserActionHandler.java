/*
 * Bundles the browser dialog's pane, dialog, controller, text field and progress bar into a JavaFX
 * event handler, so that a later action event is passed with all five controls to
 * DialogFactory.access$2900. The class holds only these final references. They are captured once
 * through create and the private constructor. It never reads or changes the controls itself.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Action handler that forwards the event to {@link DialogFactory} together with the browser dialog's controls.
 */
final class BrowserActionHandler implements EventHandler {

	/**
	 * The five fields are forwarded in this order on every event and are never reassigned, so one
	 * instance always targets the same dialog.
	 */
	private final Pane pane;
	private final CustomDialog dialog;
	private final AbstractBrowserController controller;
	private final TextField field;
	private final ProgressBar progressBar;

	/**
	 * {@link BrowserActionHandler}
	 *
	 * @param pane        {@link javafx.scene.layout.Pane}
	 * @param dialog      {@link CustomDialog}
	 * @param controller  {@link AbstractBrowserController}
	 * @param field       {@link TextField}
	 * @param progressBar {@link ProgressBar}
	 */
	private BrowserActionHandler(Pane pane, CustomDialog dialog, AbstractBrowserController controller, TextField field, ProgressBar progressBar) {
		this.pane = pane;
		this.dialog = dialog;
		this.controller = controller;
		this.field = field;
		this.progressBar = progressBar;
	}

	/**
	 * Handle
	 *
	 * @see EventHandler#handle(Event)
	 */
	@Override
	public final void handle(Event event) {
		// The raw Event is cast to ActionEvent, so the handler must only be registered for action
		// events; any other event type throws ClassCastException here.
		DialogFactory.access$2900(this.pane, this.dialog, this.controller, this.field, this.progressBar, (ActionEvent) event);
	}

	/**
	 * create
	 *
	 * @param pane        {@link javafx.scene.layout.Pane}
	 * @param dialog      {@link CustomDialog}
	 * @param controller  {@link AbstractBrowserController}
	 * @param field       {@link TextField}
	 * @param progressBar {@link ProgressBar}
	 *
	 * @return {@link  EventHandler}
	 */
	public static EventHandler create(Pane pane, CustomDialog dialog, AbstractBrowserController controller, TextField field, ProgressBar progressBar) {
		// This is the only way to build an instance, since the constructor is private; the
		// arguments are stored as given, with no null checks.
		return new BrowserActionHandler(pane, dialog, controller, field, progressBar);
	}
}
