/*
 * Consumer that, given ZenrodorSettings, runs SessionStateHolder.runUpdatePassphrase with the
 * controller, member id and cancel token captured at creation. Each accept() call starts a
 * separate passphrase update with the same captured values.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.settings.ZenrodorSettings;

import io.reactivex.functions.Consumer;

final class ProcessResultConsumer implements Consumer {
    private final SessionStateHolder controller;
    private final String memberId;
    private final CancelToken cancelToken;

    private ProcessResultConsumer(SessionStateHolder controller, String memberId, CancelToken cancelToken) {
        this.controller = controller;
        this.memberId = memberId;
        this.cancelToken = cancelToken;
    }

    public final void accept(Object settings) {
        try {
            SessionStateHolder.runUpdatePassphrase(this.controller, this.memberId, this.cancelToken, (ZenrodorSettings) settings);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Captures all three values for every later accept(); one consumer is bound to one member and
     * one cancel token.
     */
    public static Consumer of(SessionStateHolder controller, String memberId, CancelToken cancelToken) {
        return new ProcessResultConsumer(controller, memberId, cancelToken);
    }

    /**
     * Lets checked exceptions from runUpdatePassphrase escape accept() unwrapped; the cast to the
     * unchecked type T is erased at run time.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
