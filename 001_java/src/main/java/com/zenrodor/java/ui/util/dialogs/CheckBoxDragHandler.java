/*
 * Turns a ConflictResolver, a CheckBox and a CustomDialog into a JavaFX event handler that sends
 * them, together with each incoming MouseEvent, to DialogFactory.access$2100. Its state is just
 * those three final references, set once by create.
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
final class CheckBoxDragHandler implements EventHandler {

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
	private CheckBoxDragHandler(ConflictResolver model, CheckBox checkBox, CustomDialog dialog) {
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
		// The handler keeps no state between calls; every event is forwarded with the same three
		// objects after a cast that requires a MouseEvent.
		DialogFactory.access$2100(this.model, this.checkBox, this.dialog, (MouseEvent) event);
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
		// Arguments are stored exactly as passed; a null here surfaces only when
		// DialogFactory.access$2100 uses it.
		return new CheckBoxDragHandler(model, checkBox, dialog);
	}
}
