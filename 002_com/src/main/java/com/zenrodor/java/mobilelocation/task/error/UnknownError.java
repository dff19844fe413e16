/*
 * Error of a task that could not be attached to its item because another task already runs on it (002 name of e.e.error.ConcurrentTasksError; stored as CONCURRENT_TASKS_RUNNING).
 */
package com.zenrodor.java.mobilelocation.task.error;

import com.zenrodor.java.e.e.error.ConcurrentTasksError;

public class UnknownError extends ConcurrentTasksError {
}
