/*
 * Supplies an RxJava Function that turns each AuthResult into a StateEvent by delegating to
 * SessionStateHolder.toRequest.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.event.StateEvent;
import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Function;

final class CredentialRequestMapper {

    static Function<AuthResult, StateEvent> getInstance() {
        return authResult -> SessionStateHolder.toRequest(authResult);
    }
}
