/*
 * Runnable that calls reset() on the ZenrodorSettings it was built with, each time it runs.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

final class ResetRunnable implements Runnable {
    private final ZenrodorSettings settings;

    private ResetRunnable(ZenrodorSettings settings) {
        this.settings = settings;
    }

    public final void run() {
        this.settings.reset();
    }

    public static Runnable of(ZenrodorSettings settings) {
        return new ResetRunnable(settings);
    }
}
