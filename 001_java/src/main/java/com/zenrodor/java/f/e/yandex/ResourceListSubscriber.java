/*
 * Adapts a YandexStorageOperator call into an RxJava ObservableOnSubscribe. The create method
 * captures the operator, a path and a CancelToken. Each subscription then hands those three
 * values, plus that subscriber's emitter, to YandexStorageOperator.emitListing.
 */
package com.zenrodor.java.f.e.yandex;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ResourceListSubscriber implements ObservableOnSubscribe
{
    private final YandexStorageOperator owner;

    private final String path;

    private final CancelToken token;

    private ResourceListSubscriber(YandexStorageOperator owner, String path, CancelToken token)
    {
        this.owner = owner;
        this.path = path;
        this.token = token;
    }

    @Override
    public final void subscribe(ObservableEmitter emitter) throws Exception
    {
        // Runs once per subscription, so every subscriber gets its own emitter while sharing the
        // same captured path and token.
        YandexStorageOperator.emitListing(this.owner, this.path, this.token, emitter);
    }

    public static ObservableOnSubscribe create(YandexStorageOperator owner, String path, CancelToken token)
    {
        return new ResourceListSubscriber(owner, path, token);
    }
}
