package com.zenrodor.java.ui.events;

public abstract class ViewModelException {
    public String eventId;

    public ViewModelException(String eventId) {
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
