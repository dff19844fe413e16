/*
 * A task that runs sub-tasks (a copy between locations, a folder download): the parent a
 * sub-task reports its changes to.
 */
package com.zenrodor.java.mobile.task;

public interface ParentTask extends Task2 {
}
