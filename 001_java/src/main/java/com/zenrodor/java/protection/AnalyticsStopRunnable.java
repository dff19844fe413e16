/*
 * Runnable that calls resetSessionSettings on the ZenrodorSettings it was built with, each time
 * it runs.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

final class AnalyticsStopRunnable implements Runnable {
    private final ZenrodorSettings analytics;

    private AnalyticsStopRunnable(final ZenrodorSettings analytics) {
        super();
        this.analytics = analytics;
    }

    @Override
    public final void run() {
        // Only session settings are reset here, and user settings are left alone.
        this.analytics.resetSessionSettings();
    }

    public static Runnable create(final ZenrodorSettings analytics) {
        return new AnalyticsStopRunnable(analytics);
    }
}
