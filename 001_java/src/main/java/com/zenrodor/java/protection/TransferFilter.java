/*
 * Supplies an RxJava predicate that keeps a Response2 only when the static
 * ProtectionService.isResponseAccepted returns true for it.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.protection.Response2;

import io.reactivex.functions.Predicate;

final class TransferFilter {

    static Predicate<Response2> getInstance() {
        return response -> ProtectionService.isResponseAccepted(response);
    }
}
