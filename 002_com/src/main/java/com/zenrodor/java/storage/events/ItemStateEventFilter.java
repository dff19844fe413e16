/*
 * MBassador message filter that admits a message only when it is an ItemStateEvent, whatever its
 * done or failed flags; the subscription context is not consulted.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.location.sync.ItemStateEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ItemStateEventFilter implements IMessageFilter {
    public ItemStateEventFilter() {
    }

    @Override
    public boolean accepts(Object event, SubscriptionContext subscriptionContext) {
        return event instanceof ItemStateEvent;
    }
}
