/*
 * A task on one file that a folder task runs as a sub-task: its stage and progress (MobileTask)
 * and the item it works on.
 */
package com.zenrodor.java.mobile.task.file;

import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.mobile.MobileTask;

public interface FileTask extends MobileTask, MobileLocationItemHolder {
}
