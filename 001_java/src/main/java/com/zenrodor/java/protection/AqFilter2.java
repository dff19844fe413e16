/*
 * Lets through the lifecycle events on which the app comes to the foreground (Start, Resume), so
 * ProtectionService can release the app from its initial state when no lock is due.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class AqFilter2 implements Predicate {
    private static final AqFilter2 INSTANCE = new AqFilter2();

    private AqFilter2() {
    }

    public final boolean test(Object lifecycleEvent) {
        return ProtectionService.isForegroundEvent((LifecycleEvent) lifecycleEvent);
    }

    public static Predicate lambdaFactory$() {
        return INSTANCE;
    }
}
