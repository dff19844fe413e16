/*
 * Bus message filter that accepts a TaskEvent only once its task reports isFinished(); the
 * instanceof check runs first, so the cast never sees another event type.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.location.event.bus.events.TaskEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class FinishedTaskFilter implements IMessageFilter {

    @Override
    public boolean accepts(Object event, SubscriptionContext context) {

        if (event instanceof TaskEvent && ((TaskEvent) event).getTask().isFinished()) {
            return true;
        }

        return false;
    }

}
