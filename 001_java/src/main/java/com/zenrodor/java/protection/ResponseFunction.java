/*
 * RxJava mapping step that turns each AuthResult into whatever SessionStateHolder.awaitCredentialEvent
 * returns. It also passes the ConnectableObservable fixed at creation, and any throwable from that
 * call reaches the stream unwrapped.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.c.h.status.AuthResult;

import io.reactivex.functions.Function;
import io.reactivex.observables.ConnectableObservable;

final class ResponseFunction implements Function {
    private final SessionStateHolder session;
    private final ConnectableObservable observable;

    private ResponseFunction(final SessionStateHolder session, final ConnectableObservable observable) {
        super();
        this.session = session;
        this.observable = observable;
    }

    @Override
    public final Object apply(final Object response) {
        // apply declares no exceptions, but the delegated call may throw checked ones; the catch
        // hands them to sneakyThrow so callers see the original type.
        try {
            return SessionStateHolder.awaitCredentialEvent(this.session, this.observable, (AuthResult)response);
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; its RuntimeException return type only lets this
            // line be written as a throw.
            throw sneakyThrow(thrown);
        }
    }

    public static Function create(final SessionStateHolder session, final ConnectableObservable observable) {
        return new ResponseFunction(session, observable);
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
