package com.zenrodor.java.f.e.m.orange;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class SubscribeHandler implements ObservableOnSubscribe {
    private final OrangeStorageOperator owner;
    private final String path;
    private final CancelToken operation;

    private SubscribeHandler(OrangeStorageOperator owner, String path, CancelToken operation) {
        this.owner = owner;
        this.path = path;
        this.operation = operation;
    }

    public final void subscribe(ObservableEmitter emitter) {
        try {
            OrangeStorageOperator.runOperation(owner, path, operation, emitter);
        } catch (Throwable thrown) {
            throw lombok.Lombok.sneakyThrow(thrown);
        }
    }

    public static ObservableOnSubscribe create(final OrangeStorageOperator owner, final String path, final CancelToken operation) {
        return new SubscribeHandler(owner, path, operation);
    }
}
