/*
 * MBassador message filter that passes only TaskResultEvent messages, without looking at the task,
 * the conflict handler or the subscription context.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.location.sync.TaskResultEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class TaskResultEventFilter implements IMessageFilter {
    public TaskResultEventFilter() {
    }

    @Override
    public boolean accepts(Object event, SubscriptionContext subscriptionContext) {
        return event instanceof TaskResultEvent;
    }
}
