package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Consumer;

final class AuthConsumer {

    static Consumer<ZenrodorSettings> create(AuthService owner) {
        return settings -> owner.applySettings(settings);
    }
}
