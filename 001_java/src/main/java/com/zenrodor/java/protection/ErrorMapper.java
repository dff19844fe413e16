package com.zenrodor.java.protection;

import com.zenrodor.java.protection.model.auth.AuthEvent;
import com.zenrodor.java.protection.model.auth.AuthResult;

import io.reactivex.functions.Function;

final class ErrorMapper {

    static Function<AuthResult, AuthEvent> getInstance() {
        return authResult -> AuthService.mapResult(authResult);
    }
}
