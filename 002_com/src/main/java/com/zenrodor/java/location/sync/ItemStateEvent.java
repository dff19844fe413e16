package com.zenrodor.java.location.sync;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

/**
 * Event class representing item state completions.
 */
public class ItemStateEvent extends MobileLocationEvent {

    private MobileLocationItem item;
    private boolean done;
    private boolean failed;

    /**
     * Factory method to get a new {@link ItemStateEvent}
     * @param item The item to follow
     * @return A new {@link ItemStateEvent} that can be published on the event bus
     */
    public static ItemStateEvent of(MobileLocationItem item) {
        return new ItemStateEvent(item);
    }

    private ItemStateEvent(MobileLocationItem item) {
        this.item = item;
    }

    public MobileLocationItem getItem() {
        return item;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Mark the item so that it can be received from an event handler that it is marked with a done state
     * @return This object, so that calls on this object can be chained
     */
    public ItemStateEvent markDone() {
        this.done = true;
        return this;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Mark the item so that it can be received from an event handler that it is marked with a failed state
     * @return This object, so that calls on this object can be chained
     */
    public ItemStateEvent markFailed() {
        this.failed = true;
        return this;
    }
}
