/*
 * Runnable holding an AbstractBrowserController and an OperationFailedEvent, both fixed at
 * construction. Its run method passes them to the controller's static _lambda$onOperationFailed$6.
 * lambdaFactory$ makes a new instance for every event instead of sharing one.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.location.event.bus.events.OperationFailedEvent;

final class OperationFailedRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final OperationFailedEvent arg$2;

    private OperationFailedRunnable(AbstractBrowserController abstractBrowserController, OperationFailedEvent operationFailedEvent) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = operationFailedEvent;
    }

    @Override
    public final void run() {
        // Nothing here checks either captured value for null before the call.
        AbstractBrowserController._lambda$onOperationFailed$6(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, OperationFailedEvent operationFailedEvent) {
        return new OperationFailedRunnable(abstractBrowserController, operationFailedEvent);
    }
}
