/*
 * MBassador message filter that lets a message through only when it is a ParentItemsEvent; the
 * parent id, items and subscription context are ignored.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.location.sync.ParentItemsEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ParentItemsEventFilter implements IMessageFilter {
    public ParentItemsEventFilter() {
    }

    @Override
    public boolean accepts(Object event, SubscriptionContext subscriptionContext) {
        return event instanceof ParentItemsEvent;
    }
}
