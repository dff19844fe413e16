package com.zenrodor.java.ui.events;

public abstract class BaseEvent {
	public String eventId;

	public BaseEvent(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return this.eventId;
	}
}
