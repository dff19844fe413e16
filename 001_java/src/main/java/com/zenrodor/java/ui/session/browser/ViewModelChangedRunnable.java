/*
 * Runnable that captures an AbstractBrowserController and a ViewModelChangedEvent and, when run,
 * passes both to the controller's static _lambda$onViewModelChanged$1. Since the event differs per
 * call, lambdaFactory$ builds a new instance each time.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.events.ViewModelChangedEvent;

final class ViewModelChangedRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final ViewModelChangedEvent arg$2;

    private ViewModelChangedRunnable(AbstractBrowserController abstractBrowserController, ViewModelChangedEvent viewModelChangedEvent) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = viewModelChangedEvent;
    }

    @Override
    public final void run() {
        // The captured event is passed on unchanged, with no filtering or copying here.
        AbstractBrowserController._lambda$onViewModelChanged$1(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, ViewModelChangedEvent viewModelChangedEvent) {
        return new ViewModelChangedRunnable(abstractBrowserController, viewModelChangedEvent);
    }
}
