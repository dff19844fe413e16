/*
 * Builds an RxJava function that returns a whole ObservableSource of ZenrodorSettings for each
 * AuthEvent, the shape that flatMap or switchMap take, obtained from
 * SessionStateHolder.settingsOnIdle with the captured holder.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;
import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.ObservableSource;

import io.reactivex.functions.Function;

final class AuthMapper {

    static Function<AuthEvent, ObservableSource<ZenrodorSettings>> create(SessionStateHolder owner) {
        return authEvent -> SessionStateHolder.settingsOnIdle(owner, authEvent);
    }
}
