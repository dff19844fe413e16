/*
 * Lifecycle states for tasks: idle, running, then one of several end states.
 */
package com.zenrodor.java.task2;

public enum TaskStatus {
    IDLE,
    RUNNING,
    CANCELLED,
    FAILED_WITH_ERROR,
    FINISHED,
    FINISHED_WITH_SUBTASK_ERROR
}
