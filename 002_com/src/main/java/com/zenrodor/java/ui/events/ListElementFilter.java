/*
 * Message filter that passes only ElementChangeEvents whose element is an ItemMarker. A null
 * element or any other event type fails the instanceof checks.
 */
package com.zenrodor.java.ui.events;

import com.zenrodor.java.ui.browser.item.ItemMarker;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ListElementFilter implements IMessageFilter {

	@Override
	public final boolean accepts(Object event, SubscriptionContext ctx) {
		if (event instanceof ElementChangeEvent) {
			if (((ElementChangeEvent<?>) event).getElement() instanceof ItemMarker) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
}
