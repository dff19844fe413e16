/*
 * Supplies an RxJava Function that maps each Response2 to the SyncItemRef returned by its getPhase
 * method.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;
import com.zenrodor.java.c.h.protection.SyncItemRef;

import io.reactivex.functions.Function;

final class PhaseMapper {

    static Function<Response2, SyncItemRef> getInstance() {
        return itemStateResponse -> itemStateResponse.getPhase();
    }
}
