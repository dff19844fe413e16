/*
 * Bus message filter that lets a guarded handler receive only ItemReadyEvent instances; any other
 * event type, or null, fails the instanceof test.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ChangeEventFilter implements IMessageFilter {

    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof ItemReadyEvent;
    }

}
