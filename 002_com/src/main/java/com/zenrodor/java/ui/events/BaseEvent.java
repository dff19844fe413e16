/*
 * Base event that stores the constructor's event id on top of the event-bus base class.
 */
package com.zenrodor.java.ui.events;

public abstract class BaseEvent extends com.zenrodor.java.ui.common.utils.eventbus.event.BaseEvent {
	public String eventId;

	public BaseEvent(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}
}
