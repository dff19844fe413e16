/*
 * A single shared, stateless RxJava Predicate that lets a LifecycleEvent through when
 * ProtectionService.isNotReady returns true for it.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class NotReadyPredicate implements Predicate {

    private static final NotReadyPredicate INSTANCE = new NotReadyPredicate();

    private NotReadyPredicate() {}

    public final boolean test(Object lifecycleEvent) throws Exception {
        return ProtectionService.isNotReady((LifecycleEvent) lifecycleEvent);
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }
}
