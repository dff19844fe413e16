/*
 * Supplies an RxJava Predicate that keeps an AuthResult only when SessionStateHolder.hasNoError
 * returns true for it.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Predicate;

final class NoErrorFilter {

    static Predicate<AuthResult> getInstance() {
        return authResult -> SessionStateHolder.hasNoError(authResult);
    }
}
