/*
 * Change event carrying just an event id and a flagged state; its change type and element stay
 * null, its index zero.
 */
package com.zenrodor.java.ui.events;

public class FlaggedChangedEvent extends ViewModelChangedEvent {
    private boolean flagged;
    
    public FlaggedChangedEvent(String eventId, boolean flagged) {
        super(eventId);
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
