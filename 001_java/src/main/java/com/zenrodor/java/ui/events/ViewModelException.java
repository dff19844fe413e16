package com.zenrodor.java.ui.events;

public abstract class ViewModelException {
    public String eventId;

    public ViewModelException(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }
}
