/*
 * Adapts ProxyPane._lambda$setupValidation$22 to RxJava's Function4 through one shared stateless
 * instance, combining four Boolean inputs into its result.
 */
package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Function4;

final class ProxyPaneLambda23 implements Function4 {
	private static final ProxyPaneLambda23 instance = new ProxyPaneLambda23();

	private ProxyPaneLambda23() {
	}

	public final Object apply(Object first, Object second, Object third, Object fourth) {
		try {
			// Each argument is cast separately, so any non-Boolean argument raises
			// ClassCastException, passed on unchanged by rethrow.
			return ProxyPane._lambda$setupValidation$22((Boolean) first, (Boolean) second, (Boolean) third, (Boolean) fourth);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static Function4 lambdaFactory() {
		return instance;
	}

	// rethrows any exception unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
