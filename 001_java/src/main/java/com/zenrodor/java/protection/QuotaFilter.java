/*
 * Supplies an RxJava predicate that keeps a SyncItemState only when its own isSuccess method
 * returns true.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemState;

import io.reactivex.functions.Predicate;

final class QuotaFilter {

    static Predicate<SyncItemState> getInstance() {
        return SyncItemState::isSuccess;
    }
}
