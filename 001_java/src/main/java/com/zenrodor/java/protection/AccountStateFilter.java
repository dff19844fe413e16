/*
 * Builds an RxJava predicate that keeps a Response2 only when the captured ProtectionService's
 * isRelevantResponse returns true for it.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Predicate;

final class AccountStateFilter {

    static Predicate<Response2> create(ProtectionService service) {
        return response -> service.isRelevantResponse(response);
    }
}
