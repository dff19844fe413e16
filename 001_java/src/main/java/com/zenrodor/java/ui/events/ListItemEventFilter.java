/*
 * Lets MBassador deliver to a handler only ViewModelChangedEvents whose element is a ListItem.
 */
package com.zenrodor.java.ui.events;

import com.zenrodor.java.ui.lambdas.ListItem;
import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ListItemEventFilter implements IMessageFilter {
    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        // The event type is tested first, so the cast cannot throw, and a null element is
        // rejected.
        return event instanceof ViewModelChangedEvent && ((ViewModelChangedEvent<?>) event).getElement() instanceof ListItem;
    }
}
