/*
 * Consumer that passes each Disposable it receives to SessionStateHolder.onSubscribed for the bound
 * holder. Any throwable from that call, checked or not, escapes unwrapped.
 */
package com.zenrodor.java.protection;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

final class SubscriptionConsumer implements Consumer {
    private final SessionStateHolder session;

    private SubscriptionConsumer(final SessionStateHolder session) {
        super();
        this.session = session;
    }

    @Override
    public final void accept(final Object disposable) {
        try {
            // A non-Disposable item fails the cast before the holder is called, and the catch then
            // rethrows that ClassCastException as well.
            SessionStateHolder.onSubscribed(this.session, (Disposable)disposable);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Consumer create(final SessionStateHolder session) {
        return new SubscriptionConsumer(session);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
