/*
 * Builds an RxJava function that turns stored Credentials2 into an ObservableSource of AuthEvent
 * through SessionStateHolder.stateFromStoredCredentials with the captured holder.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.ObservableSource;

import io.reactivex.functions.Function;

final class CredentialsMapper {

    static Function<Credentials2, ObservableSource<AuthEvent>> create(SessionStateHolder owner) {
        return credentials -> SessionStateHolder.stateFromStoredCredentials(owner, credentials);
    }
}
