/*
 * Predicate that decides for each AuthEvent by calling the static SessionStateHolder.isNotInState
 * with a Status held since creation. Unlike its sibling adapters, it holds a Status and not a
 * SessionStateHolder.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthEvent;
import com.zenrodor.java.c.h.status.Status;

import io.reactivex.functions.Predicate;

final class ErrorPredicate implements Predicate {
    private final Status client;

    private ErrorPredicate(final Status client) {
        super();
        this.client = client;
    }

    @Override
    public final boolean test(final Object event) {
        try {
            // Any throwable from the test is rethrown unwrapped, so an RxJava filter using this
            // predicate turns it into a stream error.
            return SessionStateHolder.isNotInState(this.client, (AuthEvent)event);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Predicate create(final Status client) {
        return new ErrorPredicate(client);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
