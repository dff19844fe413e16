/*
 * Holds an AbstractBrowserController and a ViewModelException from construction, and on run passes
 * them to the controller's static _lambda$onViewModelException$0. Each lambdaFactory$ call yields
 * a new runnable with its own captured pair.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.events.ViewModelException;

final class ViewModelExceptionRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final ViewModelException arg$2;

    private ViewModelExceptionRunnable(AbstractBrowserController abstractBrowserController, ViewModelException viewModelException) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = viewModelException;
    }

    @Override
    public final void run() {
        // The exception is passed as a value, not thrown, so run itself never rethrows it.
        AbstractBrowserController._lambda$onViewModelException$0(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, ViewModelException viewModelException) {
        return new ViewModelExceptionRunnable(abstractBrowserController, viewModelException);
    }
}
