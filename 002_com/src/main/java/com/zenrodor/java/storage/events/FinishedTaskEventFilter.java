/*
 * MBassador message filter that passes only TaskEvents whose task reports itself finished.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.location.sync.TaskEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class FinishedTaskEventFilter implements IMessageFilter {
    public FinishedTaskEventFilter() {
    }

    @Override
    public boolean accepts(Object event, SubscriptionContext subscriptionContext) {
        // The instanceof test short-circuits before the cast, so other event types are rejected
        // without error.
        return event instanceof TaskEvent && ((TaskEvent) event).getTask().isFinished();
    }
}
