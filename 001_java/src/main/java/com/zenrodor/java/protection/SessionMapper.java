/*
 * Builds an RxJava function that turns a LifecycleEvent into a SyncInterval through
 * ProtectionService.applyLifecycleEvent, using the captured LockSettings.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.LockSettings;

import io.reactivex.functions.Function;

final class SessionMapper {

    static Function<LifecycleEvent, SyncInterval> create(LockSettings settings) {
        return lifecycleEvent -> ProtectionService.applyLifecycleEvent(settings, lifecycleEvent);
    }
}
