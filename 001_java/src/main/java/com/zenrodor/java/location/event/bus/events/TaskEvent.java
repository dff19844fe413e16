/*
 * Wraps one AbstractMobileLocationTask for the bus; TaskEventFilter, FinishedTaskFilter and SucceededTaskFilter read
 * its task to decide delivery.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.AbstractMobileLocationTask;

public class TaskEvent extends MobileLocationEvent {

    private AbstractMobileLocationTask task;

    public static TaskEvent of(AbstractMobileLocationTask task) {
        return new TaskEvent(task);
    }

    private TaskEvent(AbstractMobileLocationTask task) {
        this.task = task;
    }

    public AbstractMobileLocationTask getTask() {
        return this.task;
    }
}
