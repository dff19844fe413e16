/*
 * Event pairing the sending view model's id with a parent id, with no other payload.
 */
package com.zenrodor.java.ui.events;

public class ParentEvent extends ViewModelException {
    private String parentId;

    public ParentEvent(String eventId, String parentId) {
        super(eventId);
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
