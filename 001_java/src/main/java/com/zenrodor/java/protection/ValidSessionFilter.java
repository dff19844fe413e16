/*
 * Supplies an RxJava predicate that keeps a LifecycleEvent only when the static
 * ProtectionService.isNewUserUnlockedEvent returns true.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Predicate;

final class ValidSessionFilter {

    static Predicate<LifecycleEvent> getInstance() {
        return lifecycleEvent -> ProtectionService.isNewUserUnlockedEvent(lifecycleEvent);
    }
}
