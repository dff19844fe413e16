/*
 * An RxJava Function that passes each String, with the captured pane, to
 * ProxyPane._lambda$setupValidation$6 and returns the result. Each lambdaFactory call builds a new
 * instance bound to its pane.
 */
package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Function;

final class PacUrlValidFunction implements Function {
	private final ProxyPane pane;

	private PacUrlValidFunction(ProxyPane pane) {
		this.pane = pane;
	}

	public final Object apply(Object value) {
		try {
			return ProxyPane._lambda$setupValidation$6(this.pane, (String) value);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static Function lambdaFactory(ProxyPane pane) {
		return new PacUrlValidFunction(pane);
	}

	// rethrows any exception unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
