/*
 * Message filter that passes only ExceptionEvent instances to the subscribed handler and rejects
 * every other message.
 */
package com.zenrodor.java.ui.events;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ExceptionEventFilter implements IMessageFilter {

	@Override
	public final boolean accepts(Object event, SubscriptionContext ctx) {
		if (event instanceof ExceptionEvent) {
			return true;
		}
		else {
			return false;
		}
	}
}
