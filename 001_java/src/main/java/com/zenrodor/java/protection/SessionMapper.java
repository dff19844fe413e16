package com.zenrodor.java.protection;

import com.zenrodor.java.settings.AccountHandler;

import io.reactivex.functions.Function;

final class SessionMapper {

    static Function<LifecycleEvent, SyncInterval> create(AccountHandler handler) {
        return lifecycleEvent -> ProtectionService.applyLifecycleEvent(handler, lifecycleEvent);
    }
}
