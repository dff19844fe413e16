/*
 * Supplies an RxJava predicate that keeps a SyncItemState only when its own isIgnored method
 * returns true.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemState;

import io.reactivex.functions.Predicate;

final class IgnoredFilter {

    static Predicate<SyncItemState> getInstance() {
        return SyncItemState::isIgnored;
    }
}
