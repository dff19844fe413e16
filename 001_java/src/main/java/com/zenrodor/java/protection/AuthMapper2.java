package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;
import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Function;

final class AuthMapper2 {

    static Function<ZenrodorSettings, AuthEvent> create(AuthService owner) {
        return settings -> owner.mapSettings(settings);
    }
}
