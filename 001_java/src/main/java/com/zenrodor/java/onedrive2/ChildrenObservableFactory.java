/*
 * Provides the subscribe step of an RxJava Observable. Each subscription calls
 * OneDriveStorageOperator.access$700 with the operator, path and CancelToken captured in create,
 * and passes the subscriber's emitter along.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ChildrenObservableFactory implements ObservableOnSubscribe {
    private final OneDriveStorageOperator operator;
    private final String path;
    private final CancelToken callback;

    private ChildrenObservableFactory(OneDriveStorageOperator operator, String path, CancelToken callback) {
        this.operator = operator;
        this.path = path;
        this.callback = callback;
    }

    public final void subscribe(ObservableEmitter observableEmitter) {
        // Any throwable, checked ones included, is rethrown unchanged through rethrow, so it
        // leaves subscribe even though the method declares none.
        try {
            OneDriveStorageOperator.access$700(this.operator, this.path, this.callback, observableEmitter);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static ObservableOnSubscribe create(OneDriveStorageOperator operator, String path, CancelToken callback) {
        return new ChildrenObservableFactory(operator, path, callback);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
