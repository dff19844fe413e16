/*
 * Exposes the static ProtectionService.acceptsResponse check as a shared, stateless RxJava
 * Predicate for Response2 streams, with no service instance involved.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Predicate;

final class ResponseFilter implements Predicate<Response2> {
    private static final ResponseFilter INSTANCE = new ResponseFilter();

    private ResponseFilter() {
    }

    @Override
    public boolean test(Response2 t) throws Exception {
        return ProtectionService.acceptsResponse(t);
    }

    /**
     * The same singleton is returned on every call.
     */
    public static Predicate<Response2> instance() {
        return INSTANCE;
    }
}
