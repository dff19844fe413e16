/*
 * Lets MBassador deliver to a handler only ViewModelChangedEvents whose element is a TaskListItem.
 */
package com.zenrodor.java.ui.events;

import com.zenrodor.java.ui.model.folder.TaskListItem;
import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class TaskListItemEventFilter implements IMessageFilter {
    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        // The event type is tested first, so the cast cannot throw, and a null element is
        // rejected.
        return event instanceof ViewModelChangedEvent && ((ViewModelChangedEvent<?>) event).getElement() instanceof TaskListItem;
    }
}
