/*
 * Holds a CustomDialog and a FailedTaskHandler entry and, for each mouse event, passes them with
 * that event to DialogFactory.access$1300. The handler has no other state; both references are
 * final and fixed through create.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.mobile.FailedTaskHandler;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Mouse event handler
 */
final class EntryPressHandler implements EventHandler {

	private final CustomDialog dialog;
	private final FailedTaskHandler entry;

	/**
	 * Constructor
	 *
	 * @param dialog {@link CustomDialog}
	 * @param entry  {@link FailedTaskHandler}
	 */
	private EntryPressHandler(CustomDialog dialog, FailedTaskHandler entry) {
		this.dialog = dialog;
		this.entry = entry;
	}

	/**
	 * Handle event
	 *
	 * @see EventHandler#handle
	 */
	@Override
	public final void handle(Event event) {
		// The cast means only MouseEvent instances are accepted; any other event raises
		// ClassCastException before the forward.
		DialogFactory.access$1300(this.dialog, this.entry, (MouseEvent) event);
	}

	/**
	 * create
	 *
	 * @param dialog {@link CustomDialog}
	 * @param entry  {@link FailedTaskHandler}
	 *
	 * @return {@link EventHandler}
	 */
	public static EventHandler create(CustomDialog dialog, FailedTaskHandler entry) {
		// A fresh handler is returned on every call, built from the arguments exactly as given.
		return new EntryPressHandler(dialog, entry);
	}
}
