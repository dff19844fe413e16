package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;
import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Function;

final class AuthMapper {

    static Function<AuthEvent, AuthResult> create(AuthService owner) {
        return authEvent -> owner.handleAuthEvent(authEvent);
    }
}
