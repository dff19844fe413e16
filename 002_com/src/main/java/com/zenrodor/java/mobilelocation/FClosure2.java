package com.zenrodor.java.mobilelocation;

class FClosure2 implements Runnable {
    final AbstractMobileLocationTask task;
    final MobileLocation mobileLocation;

    FClosure2(MobileLocation mobileLocation, AbstractMobileLocationTask task) {
        this.mobileLocation = mobileLocation;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }
}
