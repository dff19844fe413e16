/*
 * Supplies an RxJava predicate that lets a LifecycleEvent through only when the static
 * ProtectionService.isProtectEvent accepts it.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class ActiveSessionFilter {

    static Predicate<LifecycleEvent> getInstance() {
        return lifecycleEvent -> ProtectionService.isProtectEvent(lifecycleEvent);
    }
}
