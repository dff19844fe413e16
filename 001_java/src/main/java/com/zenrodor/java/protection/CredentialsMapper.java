package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Function;

final class CredentialsMapper {

    static Function<Credentials2, AuthResult> create(AuthService owner) {
        return credentials -> owner.handleCredentials(credentials);
    }
}
