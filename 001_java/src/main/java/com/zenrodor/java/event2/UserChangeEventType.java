/*
 * Message filter that accepts a message only when it is a UserChangeEvent or a subclass of it. The
 * subscription context is ignored.
 */
package com.zenrodor.java.event2;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

/**
 * Filter for userchange events.
 */
public final class UserChangeEventType implements IMessageFilter {

    public final boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof UserChangeEvent;
    }
}
