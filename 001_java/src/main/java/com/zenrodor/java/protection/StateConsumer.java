package com.zenrodor.java.protection;

import io.reactivex.functions.Consumer;

final class StateConsumer {

    static Consumer<SyncInterval> create(ProtectionService accountState) {
        return syncInterval -> accountState.updateSyncInterval(syncInterval);
    }
}
