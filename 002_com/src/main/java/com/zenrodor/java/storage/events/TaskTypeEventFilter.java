/*
 * MBassador message filter that accepts a TaskEvent only when its task is a RefreshChildrenTask,
 * subclasses included, and rejects every other message.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.e.sync.RefreshChildrenTask;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class TaskTypeEventFilter implements IMessageFilter {
    public TaskTypeEventFilter() {
    }

    @Override
    public boolean accepts(Object event, SubscriptionContext subscriptionContext) {
        return event instanceof TaskEvent && ((TaskEvent) event).getTask() instanceof RefreshChildrenTask;
    }
}
