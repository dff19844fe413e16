/*
 * Runnable that calls resetUserSettings on the ZenrodorSettings it was built with, each time it
 * runs.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

final class AnalyticsStartRunnable implements Runnable {
    private final ZenrodorSettings analytics;

    private AnalyticsStartRunnable(final ZenrodorSettings analytics) {
        super();
        this.analytics = analytics;
    }

    @Override
    public final void run() {
        // Only user settings are reset here, and no other work is done despite the class name.
        this.analytics.resetUserSettings();
    }

    public static Runnable create(final ZenrodorSettings analytics) {
        return new AnalyticsStartRunnable(analytics);
    }
}
