/*
 * Builds an RxJava consumer that passes each SyncInterval to the captured ProtectionService's
 * updateProtectionTimeOnProtect.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Consumer;

final class SyncConsumer {

    static Consumer<SyncInterval> create(ProtectionService service) {
        return syncInterval -> service.updateProtectionTimeOnProtect(syncInterval);
    }
}
