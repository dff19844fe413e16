/*
 * MBassador message filter admitting only ItemsEvent messages. The recursive flag, the options and
 * the subscription context play no part in the decision.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.location.sync.ItemsEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ItemsEventFilter implements IMessageFilter {
    public ItemsEventFilter() {
    }

    @Override
    public boolean accepts(Object event, SubscriptionContext subscriptionContext) {
        return event instanceof ItemsEvent;
    }
}
