/*
 * Wraps a mobile-location task as a `Runnable`. `run` only delegates to the task, and the stored
 * location is kept alongside but not used.
 */
package com.zenrodor.java.mobilelocation;

class MobileLocationTaskRunner implements Runnable {
    final AbstractMobileLocationTask task;
    final MobileLocation mobileLocation;

    MobileLocationTaskRunner(MobileLocation mobileLocation, AbstractMobileLocationTask task) {
        this.mobileLocation = mobileLocation;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }
}
