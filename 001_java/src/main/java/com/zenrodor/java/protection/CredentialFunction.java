/*
 * Mapping step that hands each Credentials2 item to SessionStateHolder.stateFromRequestedCredentials and emits its
 * result.
 */
package com.zenrodor.java.protection;

import io.reactivex.functions.Function;

final class CredentialFunction implements Function {
    private final SessionStateHolder session;

    private CredentialFunction(final SessionStateHolder session) {
        super();
        this.session = session;
    }

    @Override
    public final Object apply(final Object credentials) {
        // There is no catch, so only unchecked exceptions can escape, and a wrong item type fails
        // the cast.
        return SessionStateHolder.stateFromRequestedCredentials(this.session, (Credentials2)credentials);
    }

    public static Function create(final SessionStateHolder session) {
        return new CredentialFunction(session);
    }
}
