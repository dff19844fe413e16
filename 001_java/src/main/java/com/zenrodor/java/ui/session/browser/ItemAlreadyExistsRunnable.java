package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsException;

final class ItemAlreadyExistsRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final ItemAlreadyExistsException arg$2;

    private ItemAlreadyExistsRunnable(AbstractBrowserController abstractBrowserController, ItemAlreadyExistsException itemAlreadyExistsException) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = itemAlreadyExistsException;
    }

    @Override
    public final void run() {
        AbstractBrowserController._lambda$onItemAlreadyExists$5(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, ItemAlreadyExistsException itemAlreadyExistsException) {
        return new ItemAlreadyExistsRunnable(abstractBrowserController, itemAlreadyExistsException);
    }
}
