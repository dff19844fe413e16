/*
 * Consumer that, whatever event it gets, pushes a Protected state with the protect flag true into
 * the service's state subject. In the attempt pipeline, this runs before the attempt is verified.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.SyncItemRef;

import io.reactivex.functions.Consumer;

final class ProtectedStateConsumer implements Consumer {
    private final ProtectionService service;

    private ProtectedStateConsumer(ProtectionService service) {
        this.service = service;
    }

    public final void accept(Object memberEvent) {
        this.service.state.onNext(this.service.createState(SyncItemRef.Protected, true));
    }

    public static Consumer of(ProtectionService service) {
        return new ProtectedStateConsumer(service);
    }
}
