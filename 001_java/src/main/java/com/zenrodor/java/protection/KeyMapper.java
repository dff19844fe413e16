/*
 * Supplies an RxJava function that replaces each Response2 with the SyncItemRef its getPhase
 * method returns.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;
import com.zenrodor.java.c.h.protection.SyncItemRef;

import io.reactivex.functions.Function;

final class KeyMapper {

    static Function<Response2, SyncItemRef> getInstance() {
        return Response2::getPhase;
    }
}
