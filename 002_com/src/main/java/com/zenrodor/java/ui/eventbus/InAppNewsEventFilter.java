/*
 * MBassador message filter that passes a handler only ItemSelectedEvent instances, subclasses
 * included; the subscription context is not consulted.
 */
package com.zenrodor.java.ui.eventbus;

import com.zenrodor.java.ui.eventbus.event.types.ItemSelectedEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class InAppNewsEventFilter implements IMessageFilter {

    @Override
    public final boolean accepts(final Object m, final SubscriptionContext c) {
        return m instanceof ItemSelectedEvent;
    }
}
