/*
 * Builds an RxJava function that turns each SyncInterval into the Response2 returned by the
 * captured ProtectionService's protectOnRequest.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Function;

final class SyncMapper {

    static Function<SyncInterval, Response2> create(ProtectionService service) {
        return syncInterval -> service.protectOnRequest(syncInterval);
    }
}
