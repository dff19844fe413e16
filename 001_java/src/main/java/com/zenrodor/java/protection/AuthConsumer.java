/*
 * Builds an RxJava consumer that hands each ZenrodorSettings value, together with the captured
 * SessionStateHolder, to the static SessionStateHolder.onRestoreStarted.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Consumer;

final class AuthConsumer {

    static Consumer<ZenrodorSettings> create(SessionStateHolder owner) {
        return settings -> SessionStateHolder.onRestoreStarted(owner, settings);
    }
}
