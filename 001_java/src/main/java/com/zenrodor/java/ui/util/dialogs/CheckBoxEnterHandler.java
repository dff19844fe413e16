/*
 * Packages a ConflictResolver, a CheckBox and a CustomDialog as a JavaFX event handler whose only
 * work is to call DialogFactory.access$1900 with them and the received MouseEvent. All three
 * fields are final and set through create.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.mobile.ConflictResolver;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.input.MouseEvent;

/**
 * Mouse event handler
 */
final class CheckBoxEnterHandler implements EventHandler {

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
	private CheckBoxEnterHandler(ConflictResolver model, CheckBox checkBox, CustomDialog dialog) {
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
		// Only mouse events are accepted, because of the cast to MouseEvent; other event types
		// throw ClassCastException before anything is forwarded.
		DialogFactory.access$1900(this.model, this.checkBox, this.dialog, (MouseEvent) event);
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
		// A new handler is built per call from the private constructor, with no checks on the
		// three arguments.
		return new CheckBoxEnterHandler(model, checkBox, dialog);
	}
}
