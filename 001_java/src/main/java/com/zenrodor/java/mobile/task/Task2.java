/*
 * The parent of a task: a task that runs sub-tasks and is told of each change of them through
 * onTaskUpdated (see AbstractMobileLocationTask.setItemStage).
 */
package com.zenrodor.java.mobile.task;

import com.zenrodor.java.task2.TaskListener;

public interface Task2 extends TaskListener {
}
