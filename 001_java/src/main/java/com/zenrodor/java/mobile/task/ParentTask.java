/*
 * A task that runs sub-tasks (a copy between locations, a folder download): the parent a
 * sub-task reports its changes to. The file tasks report through onTaskUpdated, the folder tasks
 * name the same call onSubTaskChanged; a parent implements one of the two and the other passes the
 * call on to it.
 */
package com.zenrodor.java.mobile.task;

import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.MobileTask;
import com.zenrodor.java.mobile.task.file.FileTask;

public interface ParentTask extends Task2 {

	@Override
	default void onTaskUpdated(com.zenrodor.java.mobile.AbstractMobileLocationTask task, MobileLocationItem item) {
		onSubTaskChanged(task, item);
	}

	default void onSubTaskChanged(MobileTask sender, MobileLocationItem item) {
		onTaskUpdated((com.zenrodor.java.mobile.AbstractMobileLocationTask) sender, item);
	}

	/*
	 * Notifications about the sub-tasks of a parent beyond their stage changes; a parent that
	 * tracks none of them keeps these as they are.
	 */

	default void onSubTaskAdded(FileTask task) {
	}

	default void onSubTaskRemoved(FileTask task) {
	}

	default void onChildFinished(MobileTask child) {
	}

	default void onChildFailed(MobileTask child) {
	}

	default void onChildrenReady() {
	}
}
