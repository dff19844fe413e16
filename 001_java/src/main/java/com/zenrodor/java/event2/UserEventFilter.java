/*
 * Message filter that accepts only UserEvent instances or their subclasses and ignores the
 * subscription context.
 */
package com.zenrodor.java.event2;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

/**
 * Filter for user events.
 */
public final class UserEventFilter implements IMessageFilter {

    public final boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof UserEvent;
    }
}
