/*
 * Supplies an RxJava predicate that keeps an AuthResult only when the static
 * SessionStateHolder.hasError returns true for it.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Predicate;

final class ErrorFilter {

    static Predicate<AuthResult> getInstance() {
        return authResult -> SessionStateHolder.hasError(authResult);
    }
}
