/*
 * Lets through the lifecycle events on which the app comes to the foreground (Start, Resume), so
 * ProtectionService can release the app from its initial state when no lock is due.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class ReleaseOnForegroundFilter implements Predicate {
    private static final ReleaseOnForegroundFilter INSTANCE = new ReleaseOnForegroundFilter();

    private ReleaseOnForegroundFilter() {
    }

    public final boolean test(Object lifecycleEvent) {
        return ProtectionService.isForegroundEvent((LifecycleEvent) lifecycleEvent);
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }
}
