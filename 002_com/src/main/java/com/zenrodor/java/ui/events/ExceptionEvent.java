/*
 * Event that carries an exception and a parent id, both fixed by the constructor alongside the
 * event id.
 */
package com.zenrodor.java.ui.events;

public class ExceptionEvent extends BaseEvent {
	private Exception exception;
	private String parentId;

	public ExceptionEvent(String eventId, String parentId, Exception exception) {
		super(eventId);

		this.exception = exception;
		this.parentId = parentId;
	}

	public String getParentId() {
		return this.parentId;
	}

	public Exception getException() {
		return this.exception;
	}
}
