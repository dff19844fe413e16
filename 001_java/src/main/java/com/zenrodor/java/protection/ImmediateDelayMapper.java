/*
 * Supplies an RxJava Function mapping each LifecycleEvent to a SyncInterval through
 * ProtectionService.immediateDelay.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Function;

final class ImmediateDelayMapper {

    static Function<LifecycleEvent, SyncInterval> getInstance() {
        return lifecycleEvent -> ProtectionService.immediateDelay(lifecycleEvent);
    }
}
