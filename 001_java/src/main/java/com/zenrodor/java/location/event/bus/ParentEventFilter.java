/*
 * Bus message filter accepting FolderChildrenEvent instances, which includes RootFolderEvent
 * because it extends that class; all other events are rejected.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;

import net.engio.mbassy.listener.IMessageFilter;
import net.engio.mbassy.subscription.SubscriptionContext;

public final class ParentEventFilter implements IMessageFilter {

    @Override
    public boolean accepts(Object event, SubscriptionContext context) {
        return event instanceof FolderChildrenEvent;
    }

}
