/*
 * A task of a mobile location as the item registry, the task records and the activity list see
 * it: its id, location, stage, times and error. AbstractMobileLocationTask is the implementation.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.e.e.error.BaseError;
import com.zenrodor.java.task2.TaskStatus;

import java.util.Date;

public interface Task extends MobileTask {

	String getId();

	MobileLocation getMobileLocation();

	TaskStatus getCurrentStage();

	default TaskStatus getStage() {
		return getCurrentStage();
	}

	Date getCreated();

	Date getLastUpdated();

	BaseError getError();

	boolean isSameClass(Object o);

	boolean isStopped();

	boolean isPending();

	boolean isRunning();
}
