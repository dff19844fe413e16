/*
 * Maps each ZenrodorSettings item through SessionStateHolder.initSession, together with the
 * Credentials2 captured at creation. Throwables, checked ones included, propagate unwrapped.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Function;

final class StatusFunction implements Function {
    private final SessionStateHolder session;
    /**
     * Fixed per instance and reused for every settings item mapped.
     */
    private final Credentials2 credentials;

    private StatusFunction(final SessionStateHolder session, final Credentials2 credentials) {
        super();
        this.session = session;
        this.credentials = credentials;
    }

    @Override
    public final Object apply(final Object settings) {
        // The catch exists only because apply declares no checked exceptions; sneakyThrow rethrows
        // the same object.
        try {
            return SessionStateHolder.initSession(this.session, this.credentials, (ZenrodorSettings)settings);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Function create(final SessionStateHolder session, final Credentials2 credentials) {
        return new StatusFunction(session, credentials);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
