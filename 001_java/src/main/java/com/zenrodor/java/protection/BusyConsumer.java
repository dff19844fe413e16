/*
 * Consumer bound to one SessionStateHolder: each credential event it receives makes the holder
 * publish Busy (SessionStateHolder.onCredentialEvent) before the event is turned into credentials.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.event.ProgressEvent;

import io.reactivex.functions.Consumer;

final class BusyConsumer implements Consumer {
    private final SessionStateHolder session;

    private BusyConsumer(final SessionStateHolder session) {
        this.session = session;
    }

    @Override
    public final void accept(final Object event) throws Exception {
        SessionStateHolder.onCredentialEvent(this.session, (ProgressEvent) event);
    }

    public static Consumer create(final SessionStateHolder session) {
        return new BusyConsumer(session);
    }
}
