/*
 * Wraps a ConflictResolver, a CheckBox and a CustomDialog into a JavaFX mouse event handler that
 * passes them, with the triggering MouseEvent, to DialogFactory.access$2500. The three references
 * are final and set once through create.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.mobile.ConflictResolver;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.input.MouseEvent;

/**
 * Event handler
 */
final class CheckBoxPressHandler implements EventHandler {

	private final ConflictResolver model;
	private final CheckBox checkBox;
	private final CustomDialog dialog;

	/**
	 * Constructor
	 *
	 * @param model    {@link ConflictResolver}
	 * @param checkBox {@link CheckBox}
	 * @param dialog   {@link CustomDialog}
	 */
	private CheckBoxPressHandler(ConflictResolver model, CheckBox checkBox, CustomDialog dialog) {
		this.model = model;
		this.checkBox = checkBox;
		this.dialog = dialog;
	}

	/**
	 * Handle event
	 *
	 * @see EventHandler#handle
	 */
	@Override
	public final void handle(Event event) {
		// The cast to MouseEvent means this handler must be attached only to mouse event types;
		// registering it for any other kind fails with ClassCastException.
		DialogFactory.access$2500(this.model, this.checkBox, this.dialog, (MouseEvent) event);
	}

	/**
	 * create
	 *
	 * @param model    {@link ConflictResolver}
	 * @param checkBox {@link CheckBox}
	 * @param dialog   {@link CustomDialog}
	 *
	 * @return {@link EventHandler}
	 */
	public static EventHandler create(ConflictResolver model, CheckBox checkBox, CustomDialog dialog) {
		// Each call returns a new instance, so separate registrations never share a handler
		// object.
		return new CheckBoxPressHandler(model, checkBox, dialog);
	}
}
