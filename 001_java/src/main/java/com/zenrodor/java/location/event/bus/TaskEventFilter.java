/*
 * Bus message filter passing every TaskEvent to the guarded handler whatever its task's state;
 * other event types are rejected.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.location.event.bus.events.TaskEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class TaskEventFilter implements IMessageFilter {

    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof TaskEvent;
    }

}
