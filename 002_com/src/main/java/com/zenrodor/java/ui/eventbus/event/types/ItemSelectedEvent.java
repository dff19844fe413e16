/*
 * BaseEvent carrying the Event2 passed to its constructor, read back through getItem;
 * InAppNewsEventFilter matches exactly this type.
 */
package com.zenrodor.java.ui.eventbus.event.types;

import com.zenrodor.java.events.Event2;
import com.zenrodor.java.ui.common.utils.eventbus.event.BaseEvent;

public class ItemSelectedEvent extends BaseEvent {

    private Event2 item;

    public ItemSelectedEvent(final Event2 item) {
        this.item = item;
    }

    public Event2 getItem() {
        return item;
    }
}
