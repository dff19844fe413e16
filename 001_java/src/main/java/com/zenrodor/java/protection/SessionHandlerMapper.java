/*
 * Builds an RxJava function that turns a LifecycleEvent into a SyncInterval through
 * ProtectionService.applyCreationEvent, using the captured LockSettings.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.LockSettings;

import io.reactivex.functions.Function;

final class SessionHandlerMapper {

    static Function<LifecycleEvent, SyncInterval> create(LockSettings settings) {
        return creationEvent -> ProtectionService.applyCreationEvent(settings, creationEvent);
    }
}
