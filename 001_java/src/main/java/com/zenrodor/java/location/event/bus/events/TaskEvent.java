/*
 * Wraps one Task2 for the bus; TaskEventFilter, FinishedTaskFilter and SucceededTaskFilter read
 * its task to decide delivery.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.Task2;

public class TaskEvent extends Event2 {

    private Task2 task;

    public static TaskEvent of(Task2 task) {
        return new TaskEvent(task);
    }

    private TaskEvent(Task2 task) {
        this.task = task;
    }

    public Task2 getTask() {
        return this.task;
    }
}
