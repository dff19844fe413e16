package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsException;

final class AbstractBrowserControllerLambda6 implements Runnable {
    private final AbstractBrowserController arg$1;
    private final ItemAlreadyExistsException arg$2;

    private AbstractBrowserControllerLambda6(AbstractBrowserController abstractBrowserController, ItemAlreadyExistsException itemAlreadyExistsException) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = itemAlreadyExistsException;
    }

    @Override
    public final void run() {
        AbstractBrowserController._lambda$onItemAlreadyExists$5(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, ItemAlreadyExistsException itemAlreadyExistsException) {
        return new AbstractBrowserControllerLambda6(abstractBrowserController, itemAlreadyExistsException);
    }
}
