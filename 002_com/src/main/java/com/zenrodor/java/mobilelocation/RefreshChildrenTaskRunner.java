/*
 * Wraps a `RefreshChildrenTask` as a `Runnable`. `run` only delegates to the task, and the mobile
 * location stays attached without being used.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.e.sync.RefreshChildrenTask;

class RefreshChildrenTaskRunner implements Runnable {
    final RefreshChildrenTask task;
    final MobileLocation mobileLocation;

    RefreshChildrenTaskRunner(MobileLocation mobileLocation, RefreshChildrenTask task) {
        this.mobileLocation = mobileLocation;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }
}
