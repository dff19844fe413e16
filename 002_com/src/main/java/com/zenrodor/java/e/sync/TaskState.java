/*
 * Lifecycle states that tasks report for their item through setItemState.
 */
package com.zenrodor.java.e.sync;

public enum TaskState {
    IDLE,
    RUNNING,
    CANCELLED,
    FAILED_WITH_ERROR,
    FINISHED,
    FINISHED_WITH_SUBTASK_ERROR
}
