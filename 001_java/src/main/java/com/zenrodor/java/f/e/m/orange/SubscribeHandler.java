/*
 * Adapts a storage listing to an RxJava ObservableOnSubscribe: each subscription calls
 * OrangeStorageOperator.emitListing with the owner, path and cancel token captured by create,
 * passing along the subscriber's emitter.
 */
package com.zenrodor.java.f.e.m.orange;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class SubscribeHandler implements ObservableOnSubscribe {
    private final OrangeStorageOperator owner;
    private final String path;
    private final CancelToken cancelToken;

    private SubscribeHandler(OrangeStorageOperator owner, String path, CancelToken cancelToken) {
        this.owner = owner;
        this.path = path;
        this.cancelToken = cancelToken;
    }

    public final void subscribe(ObservableEmitter emitter) {
        try {
            OrangeStorageOperator.emitListing(owner, path, cancelToken, emitter);
        } catch (Throwable thrown) {
            // subscribe declares no checked exceptions, so sneakyThrow rethrows any Throwable from
            // the listing unchanged and undeclared.
            throw lombok.Lombok.sneakyThrow(thrown);
        }
    }

    public static ObservableOnSubscribe create(final OrangeStorageOperator owner, final String path, final CancelToken cancelToken) {
        return new SubscribeHandler(owner, path, cancelToken);
    }
}
