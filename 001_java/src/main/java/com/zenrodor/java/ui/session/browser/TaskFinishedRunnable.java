/*
 * Keeps an AbstractBrowserController and an AbstractMobileLocationTask from construction, and on
 * run passes both to the controller's static _lambda$onTaskFinished$3. lambdaFactory$ builds one
 * new instance per task.
 */
package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.mobile.AbstractMobileLocationTask;

final class TaskFinishedRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final AbstractMobileLocationTask arg$2;

    private TaskFinishedRunnable(AbstractBrowserController abstractBrowserController, AbstractMobileLocationTask task2) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = task2;
    }

    @Override
    public final void run() {
        // Running this more than once repeats the call with the same unchanged controller and
        // task.
        AbstractBrowserController._lambda$onTaskFinished$3(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, AbstractMobileLocationTask task2) {
        return new TaskFinishedRunnable(abstractBrowserController, task2);
    }
}
