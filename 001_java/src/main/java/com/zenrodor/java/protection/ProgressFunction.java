/*
 * Maps each ZenrodorSettings item through SessionStateHolder.toCredentials, together with the
 * ProgressEvent captured at creation. Throwables from that call, checked ones included, reach the
 * stream unwrapped.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;
import com.zenrodor.java.event.ProgressEvent;

import io.reactivex.functions.Function;

final class ProgressFunction implements Function {
    private final SessionStateHolder session;
    /**
     * The same ProgressEvent is passed for every item this instance maps.
     */
    private final ProgressEvent keyFile;

    private ProgressFunction(final SessionStateHolder session, final ProgressEvent keyFile) {
        super();
        this.session = session;
        this.keyFile = keyFile;
    }

    @Override
    public final Object apply(final Object settings) {
        // apply declares no checked exceptions, so the catch routes them through sneakyThrow and
        // does not wrap them in another type.
        try {
            return SessionStateHolder.toCredentials(this.session, this.keyFile, (ZenrodorSettings)settings);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Function create(final SessionStateHolder session, final ProgressEvent keyFile) {
        return new ProgressFunction(session, keyFile);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
