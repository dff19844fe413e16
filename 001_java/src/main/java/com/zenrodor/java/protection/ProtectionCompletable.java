/*
 * CompletableOnSubscribe that, each time subscribe() is called, runs
 * SessionStateHolder.runInitializeNewUser with the stored member id, invitation and cancel token.
 * It hands over the emitter, so completing or failing the Completable is left to that method.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

final class ProtectionCompletable implements CompletableOnSubscribe {
    private final SessionStateHolder controller;
    private final String memberId;
    private final String invitation;
    private final CancelToken cancelToken;

    private ProtectionCompletable(SessionStateHolder controller, String memberId, String invitation, CancelToken cancelToken) {
        this.controller = controller;
        this.memberId = memberId;
        this.invitation = invitation;
        this.cancelToken = cancelToken;
    }

    public final void subscribe(CompletableEmitter emitter) {
        try {
            SessionStateHolder.runInitializeNewUser(this.controller, this.memberId, this.invitation, this.cancelToken, emitter);
        } catch (Throwable thrown) {
            // A thrown exception escapes unwrapped; when this is used with Completable.create,
            // RxJava catches it and signals it as the Completable's error.
            throw sneakyThrow(thrown);
        }
    }

    public static CompletableOnSubscribe of(SessionStateHolder controller, String memberId, String invitation, CancelToken cancelToken) {
        return new ProtectionCompletable(controller, memberId, invitation, cancelToken);
    }

    /**
     * Rethrows any Throwable without wrapping, since subscribe() cannot declare checked
     * exceptions; the cast to T is erased.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
