/*
 * Function that maps an unlock attempt to the Boolean from verifyInput; blank values give false
 * and an unhandled method throws.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemState;

import io.reactivex.functions.Function;

final class ProtectionStateMapper implements Function {
    private final ProtectionService service;

    private ProtectionStateMapper(ProtectionService service) {
        this.service = service;
    }

    public final Object apply(Object memberEvent) {
        return this.service.verifyInput((SyncItemState) memberEvent);
    }

    public static Function of(ProtectionService service) {
        return new ProtectionStateMapper(service);
    }
}
