package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.location.event.bus.events.OperationFailedException;

final class OperationFailedRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final OperationFailedException arg$2;

    private OperationFailedRunnable(AbstractBrowserController abstractBrowserController, OperationFailedException operationFailedException) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = operationFailedException;
    }

    @Override
    public final void run() {
        AbstractBrowserController._lambda$onOperationFailed$6(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, OperationFailedException operationFailedException) {
        return new OperationFailedRunnable(abstractBrowserController, operationFailedException);
    }
}
