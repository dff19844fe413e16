package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.mobile.Task2;

final class TaskFinishedRunnable implements Runnable {
    private final AbstractBrowserController arg$1;
    private final Task2 arg$2;

    private TaskFinishedRunnable(AbstractBrowserController abstractBrowserController, Task2 task2) {
        this.arg$1 = abstractBrowserController;
        this.arg$2 = task2;
    }

    @Override
    public final void run() {
        AbstractBrowserController._lambda$onTaskFinished$3(this.arg$1, this.arg$2);
    }

    public static Runnable lambdaFactory$(AbstractBrowserController abstractBrowserController, Task2 task2) {
        return new TaskFinishedRunnable(abstractBrowserController, task2);
    }
}
