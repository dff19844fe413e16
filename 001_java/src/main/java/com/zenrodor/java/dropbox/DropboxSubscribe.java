/*
 * Adapts RxJava's ObservableOnSubscribe to a Dropbox operator call. On each subscription, the
 * captured operator, path and cancel token are passed, with the emitter, to
 * DropboxStorageOperator.subscribeForPath. The constructor is private, so instances come only from
 * create.
 */
package com.zenrodor.java.dropbox;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class DropboxSubscribe implements ObservableOnSubscribe {
    private final DropboxStorageOperator owner;
    private final String path;
    private final CancelToken cancelToken;

    private DropboxSubscribe(DropboxStorageOperator owner, String path, CancelToken cancelToken) {
        this.owner = owner;
        this.path = path;
        this.cancelToken = cancelToken;
    }

    @Override
    public final void subscribe(ObservableEmitter emitter) throws Exception {
        // Called once per subscriber, so every subscription starts its own run for the same path.
        DropboxStorageOperator.subscribeForPath(this.owner, this.path, this.cancelToken, emitter);
    }

    public static ObservableOnSubscribe create(DropboxStorageOperator owner, String path, CancelToken cancelToken) {
        return new DropboxSubscribe(owner, path, cancelToken);
    }
}
