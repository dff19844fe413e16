/*
 * Holds a ConflictResolver, a CheckBox and a CustomDialog and, for each mouse event it receives,
 * forwards them with that event to DialogFactory.access$2300. The references are final,
 * unvalidated and fixed at creation through create.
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
final class CheckBoxReleaseHandler implements EventHandler {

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
	private CheckBoxReleaseHandler(ConflictResolver model, CheckBox checkBox, CustomDialog dialog) {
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
		// The event is cast to MouseEvent before forwarding, so registering this handler for a
		// non-mouse event type throws ClassCastException.
		DialogFactory.access$2300(this.model, this.checkBox, this.dialog, (MouseEvent) event);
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
		// The constructor is private, so this factory is the only way to obtain the handler, typed
		// as a plain EventHandler.
		return new CheckBoxReleaseHandler(model, checkBox, dialog);
	}
}
