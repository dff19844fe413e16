/*
 * Message filter that passes only ParentEvent objects, subclasses included, to a handler.
 */
package com.zenrodor.java.ui.events;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ParentEventFilter implements IMessageFilter {
    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof ParentEvent;
    }
}
