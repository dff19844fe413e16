/*
 * How often a failed task is retried internally before the user is asked (see
 * AbstractMobileLocationTask.handleGeneralError).
 */
package com.zenrodor.java.mobilelocation.task;

public class TaskConfiguration {

    private static final TaskConfiguration DEFAULT = new TaskConfiguration(3);

    private final int maxRetries;

    public TaskConfiguration(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public static TaskConfiguration getDefault() {
        return DEFAULT;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }
}
