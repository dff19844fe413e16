/*
 * Lets through the lifecycle events on which the app comes to the foreground (Start, Resume), so
 * ProtectionService can lock the app when its protection time has passed.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class LockOnForegroundFilter implements Predicate {
    private static final LockOnForegroundFilter INSTANCE = new LockOnForegroundFilter();

    private LockOnForegroundFilter() {
    }

    public final boolean test(Object lifecycleEvent) {
        return ProtectionService.isForegroundEvent((LifecycleEvent) lifecycleEvent);
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }
}
