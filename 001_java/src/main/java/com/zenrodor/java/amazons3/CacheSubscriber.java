/*
 * Wraps a call to AmazonS3StorageOperator.runSubscription as an RxJava ObservableOnSubscribe. The
 * operator, key and cancel token are captured when the instance is built and passed with the
 * emitter each time a subscriber attaches.
 */
package com.zenrodor.java.amazons3;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class CacheSubscriber implements ObservableOnSubscribe {

    private final AmazonS3StorageOperator owner;
    private final String key;
    private final CancelToken listener;

    private CacheSubscriber(AmazonS3StorageOperator owner, String key, CancelToken listener) {
        this.owner = owner;
        this.key = key;
        this.listener = listener;
    }

    /**
     * Any throwable from runSubscription, checked ones included, leaves subscribe unchanged and
     * unwrapped, even though subscribe declares none.
     */
    public final void subscribe(ObservableEmitter emitter) {
        try {
            AmazonS3StorageOperator.runSubscription(this.owner, this.key, this.listener, emitter);
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw is never reached and only ends the path for
            // flow analysis.
            throw rethrow(thrown);
        }
    }

    public static ObservableOnSubscribe create(AmazonS3StorageOperator owner, String key, CancelToken listener){
        return new CacheSubscriber(owner, key, listener);
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
