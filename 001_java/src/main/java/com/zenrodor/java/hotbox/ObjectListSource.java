/*
 * Adapts a listing call on HubicStorageOperator into an RxJava ObservableOnSubscribe: each
 * subscription calls listObjects with the stored prefix and cancel token and hands it the emitter
 * to push results into.
 */
package com.zenrodor.java.hotbox;

import com.zenrodor.java.task.CancelToken;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class ObjectListSource implements ObservableOnSubscribe {
	private final HotboxStorageOperator client;
	private final String prefix;
	private final CancelToken callback;

	private ObjectListSource(HotboxStorageOperator client, String prefix, CancelToken callback) {
		this.client = client;
		this.prefix = prefix;
		this.callback = callback;
	}

	/**
	 * Nothing is fetched until someone subscribes, and every new subscriber starts its own
	 * listObjects call.
	 */
	@Override
	public final void subscribe(ObservableEmitter observer) throws Exception {
		client.listObjects(prefix, callback, observer);
	}

	public static ObservableOnSubscribe create(HotboxStorageOperator client, String prefix, CancelToken callback) {
		return new ObjectListSource(client, prefix, callback);
	}
}
