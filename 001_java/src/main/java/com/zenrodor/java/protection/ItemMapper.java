/*
 * Builds an RxJava function mapping each SyncItemState to the Object returned by the captured
 * ProtectionService's mapItemState.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemState;

import io.reactivex.functions.Function;

final class ItemMapper {

    static Function<SyncItemState, Object> create(ProtectionService service) {
        return itemState -> service.mapItemState(itemState);
    }
}
