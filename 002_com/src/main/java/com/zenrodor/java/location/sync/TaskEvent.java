package com.zenrodor.java.location.sync;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;

/**
 * Event class representing task executions on {@link AbstractMobileLocationTask}s.
 */
public class TaskEvent extends MobileLocationEvent {

    private AbstractMobileLocationTask task;

    /**
     * Factory method to get a new {@link TaskEvent}
     * @param task The task
     * @return A new {@link TaskEvent} that can be published on the event bus
     */
    public static TaskEvent of(AbstractMobileLocationTask task) {
        return new TaskEvent(task);
    }

    private TaskEvent(AbstractMobileLocationTask task) {
        this.task = task;
    }

    public AbstractMobileLocationTask getTask() {
        return task;
    }
}
