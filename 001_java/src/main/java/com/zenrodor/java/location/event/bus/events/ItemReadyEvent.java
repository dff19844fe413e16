/*
 * Wraps a MobileLocationItem with two flags, ready and done, that start false and can only be set,
 * never cleared; markReady() and markDone() return the event for chaining, as in
 * ItemReadyEvent.of(item).markReady(). ChangeEventFilter passes it to handlers.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.MobileLocationItem;

public class ItemReadyEvent extends MobileLocationEvent {

    private boolean ready;
    private boolean done;
    private MobileLocationItem item;

    public static ItemReadyEvent of(MobileLocationItem item) {
        return new ItemReadyEvent(item);
    }

    private ItemReadyEvent(MobileLocationItem item) {
        this.item = item;
    }

    public MobileLocationItem getItem() {
        return this.item;
    }

    public boolean isReady() {
        return this.ready;
    }

    public ItemReadyEvent markReady() {
        this.ready = true;
        return this;
    }

    public boolean isDone() {
        return this.done;
    }

    public ItemReadyEvent markDone() {
        this.done = true;
        return this;
    }
}
