package com.zenrodor.java.protection;

import io.reactivex.functions.Consumer;

final class AccountConsumer {

    static Consumer<SyncInterval> create(ProtectionService accountState) {
        return syncInterval -> accountState.updateProtectionTimeOnSuspend(syncInterval);
    }
}
