package com.zenrodor.java.protection;

import io.reactivex.ObservableOnSubscribe;

final class StateSubscriber {

    static ObservableOnSubscribe<SyncInterval> create(ProtectionService accountState) {
        return emitter -> accountState.emitSyncIntervals(emitter);
    }
}
