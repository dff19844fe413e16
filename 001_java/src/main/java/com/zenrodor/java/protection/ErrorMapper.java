package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;
import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Function;

final class ErrorMapper {

    static Function<AuthResult, AuthEvent> getInstance() {
        return authResult -> AuthService.mapResult(authResult);
    }
}
