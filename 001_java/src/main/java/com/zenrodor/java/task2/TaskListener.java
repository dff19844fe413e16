/*
 * Callback that receives a task together with the item it just updated.
 */
package com.zenrodor.java.task2;

import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.Task2;

public interface TaskListener {
    void onTaskUpdated(Task2 task, MobileLocationItem item);
}
