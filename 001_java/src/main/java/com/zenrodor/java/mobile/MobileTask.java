/*
 * A task as the folder tasks see their sub-tasks: its stage, progress and error, under the names
 * they ask for them (getStatus = getCurrentStage, getProgress = getDefaultContext,
 * isFailedWithError = hasFailed).
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.e.e.error.BaseError;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;

public interface MobileTask {

	TaskStatus getCurrentStage();

	BaseError getError();

	boolean isPending();

	boolean isRunning();

	boolean hasFailed();

	TaskProgress getDefaultContext();

	default TaskStatus getStatus() {
		return getCurrentStage();
	}

	default TaskProgress getProgress() {
		return getDefaultContext();
	}

	default boolean isFailedWithError() {
		return hasFailed();
	}
}
