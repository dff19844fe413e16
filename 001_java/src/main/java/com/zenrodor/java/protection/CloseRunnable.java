/*
 * Runnable that clears only the session settings of the ZenrodorSettings it was built with, each
 * time run() is called.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

final class CloseRunnable implements Runnable {
    private final ZenrodorSettings settings;

    private CloseRunnable(ZenrodorSettings settings) {
        this.settings = settings;
    }

    public final void run() {
        this.settings.resetSessionSettings();
    }

    public static Runnable of(ZenrodorSettings settings) {
        return new CloseRunnable(settings);
    }
}
