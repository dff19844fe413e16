/*
 * Lets through the lifecycle events on which the app comes to the foreground (Start, Resume), so
 * ProtectionService can lock the app when its protection time has passed.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class AqFilter implements Predicate {
    private static final AqFilter INSTANCE = new AqFilter();

    private AqFilter() {
    }

    public final boolean test(Object lifecycleEvent) {
        return ProtectionService.isForegroundEvent((LifecycleEvent) lifecycleEvent);
    }

    public static Predicate lambdaFactory$() {
        return INSTANCE;
    }
}
