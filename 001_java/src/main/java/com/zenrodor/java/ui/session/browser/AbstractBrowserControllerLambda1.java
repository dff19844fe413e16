package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.ui.events.ViewModelException;

final class AbstractBrowserControllerLambda1 implements Runnable {
    private final AbstractBrowserController arg$1;
    private final ViewModelException arg$2;

    private AbstractBrowserControllerLambda1(AbstractBrowserController abstractBrowserController, ViewModelException viewModelException) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = viewModelException;
    }

    @Override
    public final void run() {
        AbstractBrowserController._lambda$onViewModelException$0(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, ViewModelException viewModelException) {
        return new AbstractBrowserControllerLambda1(abstractBrowserController, viewModelException);
    }
}
