/*
 * Builds an RxJava predicate that passes ZenrodorSettings only when
 * SessionStateHolder.isSetupComplete, called with the captured holder, returns true.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Predicate;

final class AuthFilter {

    static Predicate<ZenrodorSettings> create(SessionStateHolder owner) {
        return settings -> SessionStateHolder.isSetupComplete(owner, settings);
    }
}
