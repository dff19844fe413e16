/*
 * Builds an RxJava Function that turns ZenrodorSettings into Credentials2 via
 * SessionStateHolder.credentialsFromSettings, passing the captured owner on each call.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Function;

final class StoredCredentialsMapper {

    static Function<ZenrodorSettings, Credentials2> create(SessionStateHolder owner) {
        return settings -> SessionStateHolder.credentialsFromSettings(owner, settings);
    }
}
