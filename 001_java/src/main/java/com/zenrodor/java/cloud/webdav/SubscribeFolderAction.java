/*
 * Adapts a folder request to RxJava's ObservableOnSubscribe. create stores the operator, path and
 * cancel token, and each subscription passes them with its emitter to the operator's static
 * access$800, which drives the emissions.
 */
package com.zenrodor.java.cloud.webdav;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class SubscribeFolderAction implements ObservableOnSubscribe {

    private final AbstractWebDavStorageOperator provider;

    private final String path;
    private final CancelToken collector;


    private SubscribeFolderAction(AbstractWebDavStorageOperator provider, String path, CancelToken collector) {
        this.provider = provider;
        this.path = path;
        this.collector = collector;
    }


    @Override
    public void subscribe(ObservableEmitter observableEmitter) {
        // Observable.create calls this once per subscriber, so every subscription makes its own
        // call with the same stored path and token.
        AbstractWebDavStorageOperator.access$800(this.provider, this.path, this.collector, observableEmitter);
    }


    public static ObservableOnSubscribe create(AbstractWebDavStorageOperator provider, String path, CancelToken collector) {
        return new SubscribeFolderAction(provider, path, collector);
    }
}
