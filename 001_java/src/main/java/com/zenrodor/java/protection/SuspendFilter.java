/*
 * Supplies an RxJava Predicate passing only LifecycleEvents for which
 * ProtectionService.isSuspendEvent returns true.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class SuspendFilter {

    static Predicate<LifecycleEvent> getInstance() {
        return lifecycleEvent -> ProtectionService.isSuspendEvent(lifecycleEvent);
    }
}
