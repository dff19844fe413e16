/*
 * Builds an RxJava predicate that compares each incoming SyncItemRef with the captured item
 * through ProtectionService.isSamePhase and keeps those it accepts.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemRef;

import io.reactivex.functions.Predicate;

final class ItemFilter {

    public static Predicate<SyncItemRef> create(SyncItemRef item) {
        return syncItemRef -> ProtectionService.isSamePhase(item, syncItemRef);
    }
}
