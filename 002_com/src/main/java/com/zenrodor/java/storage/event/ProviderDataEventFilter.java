/*
 * An mbassy message filter that accepts only ProviderDataEvent instances, subclasses included. It
 * rejects null and every other type, and ignores the context.
 */
package com.zenrodor.java.storage.event;

import com.zenrodor.java.storage.event.provider.ProviderDataEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ProviderDataEventFilter implements IMessageFilter {

	@Override
	public final boolean accepts(final Object message, final SubscriptionContext context) {
		return message instanceof ProviderDataEvent;
	}
}
