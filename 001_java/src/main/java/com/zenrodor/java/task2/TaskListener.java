/*
 * Callback that receives a task together with the item it just updated.
 */
package com.zenrodor.java.task2;

import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;

public interface TaskListener {
    void onTaskUpdated(AbstractMobileLocationTask task, MobileLocationItem item);
}
