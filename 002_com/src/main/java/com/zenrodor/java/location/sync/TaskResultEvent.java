/*
 * Pairs an AbstractMobileLocationTask with a ConflictHandler. Both are set once in the constructor
 * and read by subscribers that TaskResultEventFilter lets through.
 */
package com.zenrodor.java.location.sync;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.ConflictHandler;

/**
 * Event class representing the result state of the executed {@link AbstractMobileLocationTask}s.
 */
public class TaskResultEvent extends MobileLocationEvent {

    private ConflictHandler handler;
    private AbstractMobileLocationTask task;

    /**
     * Neither argument is checked for null here.
     */
    public TaskResultEvent(AbstractMobileLocationTask task, ConflictHandler handler) {
        this.task = task;
        this.handler = handler;
    }

    public AbstractMobileLocationTask getTask() {
        return task;
    }

    public ConflictHandler getHandler() {
        return handler;
    }
}
