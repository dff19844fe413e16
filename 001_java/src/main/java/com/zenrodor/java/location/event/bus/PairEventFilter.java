/*
 * Bus message filter that accepts only OperationFailedEvent events, so the guarded handler
 * sees each AbstractMobileLocationTask paired with its FailedTaskHandler.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.location.event.bus.events.OperationFailedEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class PairEventFilter implements IMessageFilter {

    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof OperationFailedEvent;
    }
}
