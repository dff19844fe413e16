package com.zenrodor.java.location.sync;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.ConflictHandler;

/**
 * Event class representing the result state of the executed {@link AbstractMobileLocationTask}s.
 */
public class TaskResultEvent extends MobileLocationEvent {

    private ConflictHandler result;
    private AbstractMobileLocationTask task;

    public TaskResultEvent(AbstractMobileLocationTask task, ConflictHandler result) {
        this.task = task;
        this.result = result;
    }

    public AbstractMobileLocationTask getTask() {
        return task;
    }

    public ConflictHandler getResult() {
        return result;
    }
}
