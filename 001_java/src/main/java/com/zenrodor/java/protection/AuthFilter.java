package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Predicate;

final class AuthFilter {

    static Predicate<ZenrodorSettings> create(AuthService owner) {
        return settings -> owner.checkSettings(settings);
    }
}
