/*
 * The parent of the transfer sub-tasks (ApiUploadTask, FileSystemToApiTask): it is told of every
 * state change of its sub-tasks, like any ChildCallback.
 */
package com.zenrodor.java.mobilelocation.task;

import com.zenrodor.java.e.sync.ChildCallback;

public interface TaskManager extends ChildCallback {
}
