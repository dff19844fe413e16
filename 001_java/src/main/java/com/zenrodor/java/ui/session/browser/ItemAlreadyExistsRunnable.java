/*
 * Captures an AbstractBrowserController and an ItemAlreadyExistsEvent at creation and, when run,
 * gives both to the controller's static _lambda$onItemAlreadyExists$5. Each lambdaFactory$ call
 * creates a fresh instance, because the captured event is different for each call.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsEvent;

final class ItemAlreadyExistsRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final ItemAlreadyExistsEvent arg$2;

    private ItemAlreadyExistsRunnable(AbstractBrowserController abstractBrowserController, ItemAlreadyExistsEvent itemAlreadyExistsEvent) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = itemAlreadyExistsEvent;
    }

    @Override
    public final void run() {
        // Both fields are final, so running it again repeats the call with the same pair.
        AbstractBrowserController._lambda$onItemAlreadyExists$5(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, ItemAlreadyExistsEvent itemAlreadyExistsEvent) {
        return new ItemAlreadyExistsRunnable(abstractBrowserController, itemAlreadyExistsEvent);
    }
}
