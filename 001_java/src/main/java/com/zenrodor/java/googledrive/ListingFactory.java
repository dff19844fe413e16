/*
 * Defers a listing until subscription: each subscriber triggers GoogleDriveOperator.emitListing
 * with the stored operator, id and cancel token, so the work runs anew for every subscription and
 * that method writes to the emitter it is given.
 */
package com.zenrodor.java.googledrive;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ListingFactory implements ObservableOnSubscribe {

    private final GoogleDriveOperator owner;

    private final String id;

    private final CancelToken callback;

    private ListingFactory(GoogleDriveOperator owner, String id, CancelToken callback) {
        this.owner = owner;
        this.id = id;
        this.callback = callback;
    }

    public final void subscribe(ObservableEmitter emitter) throws Exception {
        GoogleDriveOperator.emitListing(this.owner, this.id, this.callback, emitter);
    }

    public static ObservableOnSubscribe create(GoogleDriveOperator owner, String id, CancelToken callback) {
        return new ListingFactory(owner, id, callback);
    }
}
