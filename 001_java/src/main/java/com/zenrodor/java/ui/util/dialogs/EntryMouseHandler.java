/*
 * Pairs a CustomDialog with a FailedTaskHandler entry in a JavaFX event handler that forwards
 * both, along with each MouseEvent, to DialogFactory.access$1500. The two fields are final and set
 * once by create.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.mobile.FailedTaskHandler;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * EventHandler
 */
final class EntryMouseHandler implements EventHandler {

	private final CustomDialog dialog;
	private final FailedTaskHandler entry;

	/**
	 * {@link EntryMouseHandler}
	 *
	 * @param dialog {@link CustomDialog}
	 * @param entry  {@link FailedTaskHandler}
	 */
	private EntryMouseHandler(CustomDialog dialog, FailedTaskHandler entry) {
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
		// The incoming event is cast to MouseEvent, so attaching this handler to a non-mouse event
		// type fails with ClassCastException here.
		DialogFactory.access$1500(this.dialog, this.entry, (MouseEvent) event);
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
		// This is the only way to build the handler, because the constructor is private; no null
		// check is made on the dialog or the entry.
		return new EntryMouseHandler(dialog, entry);
	}
}
