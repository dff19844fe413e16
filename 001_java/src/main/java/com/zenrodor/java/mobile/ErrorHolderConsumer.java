/*
 * Records the failure in slot 0 of the shared array, which ends findFirstMatch's polling loop and
 * decides what it rethrows.
 */
package com.zenrodor.java.mobile;

import io.reactivex.functions.Consumer;

final class ErrorHolderConsumer implements Consumer {

	private final Throwable[] error;

	private ErrorHolderConsumer(Throwable[] error) {
		this.error = error;
	}

	public final void accept(Object it) {
		this.error[0] = (Throwable)it;
	}

	public static Consumer of(Throwable[] error) {
		return new ErrorHolderConsumer(error);
	}

}
