package com.zenrodor.java.e.e.error;

/**
 * error which occurs, when other tasks are already running
 */
public class ConcurrentTasksError extends BaseError {
}
