/*
 * Mapping step bound to one SessionStateHolder: turns a credential event into the stream of
 * credentials built from it against the current settings (SessionStateHolder.credentialsFromEvent).
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.event.ProgressEvent;

import io.reactivex.functions.Function;

final class CredentialRequestFunction implements Function {
    private final SessionStateHolder session;

    private CredentialRequestFunction(final SessionStateHolder session) {
        this.session = session;
    }

    @Override
    public final Object apply(final Object event) throws Exception {
        return SessionStateHolder.credentialsFromEvent(this.session, (ProgressEvent) event);
    }

    public static Function create(final SessionStateHolder session) {
        return new CredentialRequestFunction(session);
    }
}
