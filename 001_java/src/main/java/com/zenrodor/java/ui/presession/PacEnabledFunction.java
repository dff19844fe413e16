/*
 * A stateless RxJava BiFunction that combines two Boolean inputs through
 * ProxyPane._lambda$setupValidation$8. Because it captures no pane, lambdaFactory hands out one
 * shared instance.
 */
package com.zenrodor.java.ui.presession;

import io.reactivex.functions.BiFunction;

final class PacEnabledFunction implements BiFunction {
	/**
	 * Created once when the class loads and returned by every lambdaFactory call.
	 */
	private static final PacEnabledFunction instance = new PacEnabledFunction();

	private PacEnabledFunction() {
	}

	public final Object apply(Object first, Object second) {
		try {
			return ProxyPane._lambda$setupValidation$8((Boolean) first, (Boolean) second);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static BiFunction lambdaFactory() {
		return instance;
	}

	// rethrows any exception unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
