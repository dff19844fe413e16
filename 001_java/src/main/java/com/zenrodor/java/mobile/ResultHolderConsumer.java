/*
 * Stores the matched StorageItem in slot 0 of the caller's array, which findFirstMatch polls; each
 * new value overwrites the previous one.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Consumer;

final class ResultHolderConsumer implements Consumer {

	private final StorageItem[] result;

	private ResultHolderConsumer(StorageItem[] result) {
		this.result = result;
	}

	public final void accept(Object it) {
		this.result[0] = (StorageItem)it;
	}

	public static Consumer of(StorageItem[] result) {
		return new ResultHolderConsumer(result);
	}

}
