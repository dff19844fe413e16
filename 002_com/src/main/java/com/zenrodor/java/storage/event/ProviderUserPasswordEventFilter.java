/*
 * Restricts an MBassador message handler to ProviderUserPasswordEvent messages, subclass instances
 * included.
 */
package com.zenrodor.java.storage.event;

import com.zenrodor.java.storage.event.provider.ProviderUserPasswordEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ProviderUserPasswordEventFilter implements IMessageFilter {

	@Override
	public final boolean accepts(final Object message, final SubscriptionContext context) {
		// A ProviderServerUserPasswordEvent does not pass, as it extends ProviderEvent directly.
		return message instanceof ProviderUserPasswordEvent;
	}
}
