/*
 * An RxJava Consumer that passes each Boolean it receives, with the captured pane, to
 * ProxyPane._lambda$setupValidation$23, and lets throwables from the cast or the call pass through
 * unchanged.
 */
package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Consumer;

final class OkButtonEnabledConsumer implements Consumer {
	private final ProxyPane pane;

	private OkButtonEnabledConsumer(ProxyPane pane) {
		this.pane = pane;
	}

	public final void accept(Object value) {
		try {
			ProxyPane._lambda$setupValidation$23(this.pane, (Boolean) value);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Each call builds a new consumer bound to the given pane.
	 */
	public static Consumer lambdaFactory(ProxyPane pane) {
		return new OkButtonEnabledConsumer(pane);
	}

	// rethrows any exception unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
