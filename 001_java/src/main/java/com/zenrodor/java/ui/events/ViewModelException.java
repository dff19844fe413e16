package com.zenrodor.java.ui.events;

public abstract class ViewModelException extends BaseEvent {
    public String eventId;

    public ViewModelException(String eventId) {
        super(eventId);
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }

    /**
     * The id of the view model that sent the event (the event id), under the name the browsers use.
     */
    public String getViewModelId() {
        return this.eventId;
    }
}
