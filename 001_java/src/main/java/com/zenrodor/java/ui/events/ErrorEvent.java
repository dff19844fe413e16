/*
 * Event reporting a failure for a view model, carrying the sender's id as event id, a parent id
 * and the throwable.
 */
package com.zenrodor.java.ui.events;

public class ErrorEvent extends ViewModelException {
    private Throwable throwable;
    private String parentId;

    public ErrorEvent(String eventId, String parentId, Throwable throwable) {
        super(eventId);
        this.throwable = throwable;
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
    
    public Throwable getThrowable() {
        return this.throwable;
    }
}
