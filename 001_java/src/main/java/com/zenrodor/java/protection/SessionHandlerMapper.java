package com.zenrodor.java.protection;

import com.zenrodor.java.settings.AccountHandler;

import io.reactivex.functions.Function;

final class SessionHandlerMapper {

    static Function<LifecycleEvent, SyncInterval> create(AccountHandler handler) {
        return creationEvent -> ProtectionService.applyCreationEvent(handler, creationEvent);
    }
}
