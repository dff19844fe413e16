package com.zenrodor.java.protection;

import com.zenrodor.java.protection.model.auth.AuthEvent;
import com.zenrodor.java.protection.model.auth.AuthResult;

import io.reactivex.functions.Function;

final class AuthMapper {

    static Function<AuthEvent, AuthResult> create(AuthService owner) {
        return authEvent -> owner.handleAuthEvent(authEvent);
    }
}
