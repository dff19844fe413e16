/*
 * Bus message filter that accepts a TaskEvent only when its task reports hasFailed() as true;
 * non-task events and tasks that have not failed are rejected.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.location.event.bus.events.TaskEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class SucceededTaskFilter implements IMessageFilter {

    @Override
    public boolean accepts(Object event, SubscriptionContext context) {

        if (event instanceof TaskEvent && ((TaskEvent) event).getTask().hasFailed()) {
            return true;
        }

        return false;
    }

}
