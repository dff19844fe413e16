/*
 * Supplies an RxJava function that converts each AuthResult into a LogEntry through the static
 * SessionStateHolder.toFailure.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.event.LogEntry;
import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Function;

final class ErrorMapper {

    static Function<AuthResult, LogEntry> getInstance() {
        return authResult -> SessionStateHolder.toFailure(authResult);
    }
}
