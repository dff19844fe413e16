/*
 * Bus message filter that passes only ItemAlreadyExistsEvent events, or subclasses of them, to
 * the handler it guards; anything else, including null, is rejected.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ContentEventFilter implements IMessageFilter {

    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof ItemAlreadyExistsEvent;
    }

}
