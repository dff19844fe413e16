/*
 * A stateless RxJava Function that casts each value to Number and returns the result of
 * ProxyPane._lambda$setupValidation$7. Because no pane is captured, one shared instance serves
 * every caller.
 */
package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Function;

final class PacTabSelectedFunction implements Function {
	private static final PacTabSelectedFunction instance = new PacTabSelectedFunction();

	private PacTabSelectedFunction() {
	}

	public final Object apply(Object value) {
		try {
			return ProxyPane._lambda$setupValidation$7((Number) value);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Always returns the same instance.
	 */
	public static Function lambdaFactory() {
		return instance;
	}

	// rethrows any exception unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
