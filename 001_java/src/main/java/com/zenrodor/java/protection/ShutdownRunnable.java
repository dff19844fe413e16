/*
 * Runnable that clears only the session settings of the ZenrodorSettings it was built with, the
 * same reset that CloseRunnable performs.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

final class ShutdownRunnable implements Runnable {
    private final ZenrodorSettings settings;

    private ShutdownRunnable(ZenrodorSettings settings) {
        this.settings = settings;
    }

    public final void run() {
        this.settings.resetSessionSettings();
    }

    public static Runnable of(ZenrodorSettings settings) {
        return new ShutdownRunnable(settings);
    }
}
