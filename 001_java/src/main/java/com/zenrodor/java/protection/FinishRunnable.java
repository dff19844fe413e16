/*
 * Runnable that clears only the user settings of the ZenrodorSettings it was built with, each time
 * run() is called.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

final class FinishRunnable implements Runnable {
    private final ZenrodorSettings settings;

    private FinishRunnable(ZenrodorSettings settings) {
        this.settings = settings;
    }

    public final void run() {
        this.settings.resetUserSettings();
    }

    public static Runnable of(ZenrodorSettings settings) {
        return new FinishRunnable(settings);
    }
}
