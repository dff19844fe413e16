package com.zenrodor.java.cloud.client;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ApiSubscription implements ObservableOnSubscribe {

    private final SugarSyncOperator client;

    private final String path;
    private final CancelToken collector;

    private ApiSubscription(SugarSyncOperator client, String path, CancelToken collector) {
        this.client = client;
        this.path = path;
        this.collector = collector;
    }


    @Override
    public void subscribe(ObservableEmitter emitter) {
        SugarSyncOperator.emitListing(client, path, collector, emitter);
    }


    public static ObservableOnSubscribe create(SugarSyncOperator client, String path, CancelToken collector) {
        return new ApiSubscription(client, path, collector);
    }
}
