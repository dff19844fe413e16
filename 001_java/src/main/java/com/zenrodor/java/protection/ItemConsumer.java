/*
 * Builds an RxJava consumer that, for side effects only, passes the captured LockSettings and each
 * SyncItemState to the static ProtectionService.saveLastProtectionMethod.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemState;
import com.zenrodor.java.settings.LockSettings;

import io.reactivex.functions.Consumer;

final class ItemConsumer {

    static Consumer<SyncItemState> create(LockSettings settings) {
        return itemState -> ProtectionService.saveLastProtectionMethod(settings, itemState);
    }
}
