/*
 * Adapts a listing request to RxJava's ObservableOnSubscribe. create captures the client, path and
 * cancel token, and each subscription passes them with its emitter to the client's static
 * emitListing, which produces the items.
 */
package com.zenrodor.java.cloud.client;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ApiSubscription implements ObservableOnSubscribe {

    private final SugarSyncOperator client;

    private final String path;
    private final CancelToken token;

    private ApiSubscription(SugarSyncOperator client, String path, CancelToken token) {
        this.client = client;
        this.path = path;
        this.token = token;
    }


    @Override
    public void subscribe(ObservableEmitter emitter) {
        // Observable.create runs this once per subscriber, so every subscription starts its own
        // listing with the same path and token.
        SugarSyncOperator.emitListing(client, path, token, emitter);
    }


    public static ObservableOnSubscribe create(SugarSyncOperator client, String path, CancelToken token) {
        return new ApiSubscription(client, path, token);
    }
}
