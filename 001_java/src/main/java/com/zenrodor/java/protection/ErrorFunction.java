/*
 * Maps each ZenrodorSettings item to the result of SessionStateHolder.resetToIdle for the bound
 * holder, with throwables passed through unwrapped.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Function;

final class ErrorFunction implements Function {
    private final SessionStateHolder session;

    private ErrorFunction(final SessionStateHolder session) {
        super();
        this.session = session;
    }

    @Override
    public final Object apply(final Object settings) {
        try {
            // apply declares no checked exceptions, so the catch rethrows them through sneakyThrow
            // and leaves their type unchanged.
            return SessionStateHolder.resetToIdle(this.session, (ZenrodorSettings)settings);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Function create(final SessionStateHolder session) {
        return new ErrorFunction(session);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
