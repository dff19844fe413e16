/*
 * Event that carries a parent id alongside the event id kept by BaseEvent.
 */
package com.zenrodor.java.ui.events;

public class ParentEvent extends BaseEvent {
	private String parentId;

	public ParentEvent(String eventId, String parentId) {
		super(eventId);

		this.parentId = parentId;
	}

	public String getParentId() {
		return this.parentId;
	}
}
