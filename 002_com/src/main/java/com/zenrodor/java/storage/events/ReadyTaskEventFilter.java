/*
 * MBassador message filter that accepts only TaskEvents whose task reports isFailedWithError; any
 * other event, or a task without that state, is rejected.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.location.sync.TaskEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ReadyTaskEventFilter implements IMessageFilter {
    public ReadyTaskEventFilter() {
    }

    @Override
    public boolean accepts(Object event, SubscriptionContext subscriptionContext) {
        return event instanceof TaskEvent && ((TaskEvent) event).getTask().isFailedWithError();
    }
}
