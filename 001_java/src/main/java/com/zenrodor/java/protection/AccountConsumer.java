/*
 * Builds an RxJava consumer that passes each SyncInterval it receives to the captured
 * ProtectionService's updateProtectionTimeOnSuspend.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Consumer;

final class AccountConsumer {

    static Consumer<SyncInterval> create(ProtectionService service) {
        return syncInterval -> service.updateProtectionTimeOnSuspend(syncInterval);
    }
}
