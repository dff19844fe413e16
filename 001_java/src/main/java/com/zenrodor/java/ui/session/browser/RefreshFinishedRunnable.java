/*
 * Binds an AbstractBrowserController and a ViewModelException when created and, on run, passes
 * both to the controller's static _lambda$onRefreshFinished$2. Every lambdaFactory$ call returns a
 * separate runnable holding its own pair.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.events.ViewModelException;

final class RefreshFinishedRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final ViewModelException arg$2;

    private RefreshFinishedRunnable(AbstractBrowserController abstractBrowserController, ViewModelException viewModelException) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = viewModelException;
    }

    @Override
    public final void run() {
        // The exception is only handed on here; run neither throws it nor inspects it.
        AbstractBrowserController._lambda$onRefreshFinished$2(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, ViewModelException viewModelException) {
        return new RefreshFinishedRunnable(abstractBrowserController, viewModelException);
    }
}
