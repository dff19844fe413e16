/*
 * Binds a ConflictResolver and a CustomDialog to a JavaFX event handler that, on each action
 * event, forwards both with the event to DialogFactory.access$1800. The two references are final
 * and set once through create.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.mobile.ConflictResolver;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * ActionHandler
 */
final class ActionDialogHandler implements EventHandler {

	private final ConflictResolver model;
	private final CustomDialog dialog;

	/**
	 * Constructor
	 *
	 * @param model  {@link ConflictResolver}
	 * @param dialog {@link CustomDialog}
	 */
	private ActionDialogHandler(ConflictResolver model, CustomDialog dialog) {
		this.model = model;
		this.dialog = dialog;
	}

	/**
	 * Handle event
	 *
	 * @see EventHandler#handle
	 */
	@Override
	public final void handle(Event event) {
		// The cast to ActionEvent restricts this handler to action events; it throws
		// ClassCastException for any other event type.
		DialogFactory.access$1800(this.model, this.dialog, (ActionEvent) event);
	}

	/**
	 * create
	 *
	 * @param model  {@link ConflictResolver}
	 * @param dialog {@link CustomDialog}
	 *
	 * @return {@link EventHandler}
	 */
	public static EventHandler create(ConflictResolver model, CustomDialog dialog) {
		// This is the sole factory for the handler, since its constructor is private; arguments
		// are not checked.
		return new ActionDialogHandler(model, dialog);
	}
}
