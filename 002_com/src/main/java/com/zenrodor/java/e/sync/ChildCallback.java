/*
 * Callback receiving a task together with the mobile location item it concerns.
 */
package com.zenrodor.java.e.sync;

import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public interface ChildCallback {
    void accept (AbstractMobileLocationTask task, MobileLocationItem item);
}
