/*
 * Base of the errors a 002 mobile-location task ends with (stored in the task's error column by
 * e.e.error.ErrorPersister); 001's e.e.error.BaseError extends it, so both parts' task errors are
 * one tree.
 */
package com.zenrodor.java.mobilelocation.task.error;

public abstract class TaskError extends Exception {

    public TaskError() {
        super();
    }
}
