package com.zenrodor.java.protection;

import io.reactivex.functions.Function;

final class SyncMapper2 {

    static Function<SyncInterval, Object> create(ProtectionService accountState) {
        return syncInterval -> accountState.syncSet(syncInterval);
    }
}
