/*
 * Maps each AuthEvent to the result of SessionStateHolder.settingsOnRefresh for the bound holder, with
 * throwables passed through unwrapped.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;

import io.reactivex.functions.Function;

final class ResultFunction implements Function {
    private final SessionStateHolder session;

    private ResultFunction(final SessionStateHolder session) {
        super();
        this.session = session;
    }

    @Override
    public final Object apply(final Object event) {
        try {
            // A ClassCastException from a wrong item type and any checked exception from the call
            // both leave through the same sneakyThrow path.
            return SessionStateHolder.settingsOnRefresh(this.session, (AuthEvent)event);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Function create(final SessionStateHolder session) {
        return new ResultFunction(session);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
