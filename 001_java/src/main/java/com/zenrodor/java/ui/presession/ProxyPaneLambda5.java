package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Function;

final class ProxyPaneLambda5 implements Function {
	private final ProxyPane pane;

	private ProxyPaneLambda5(ProxyPane pane) {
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
		return new ProxyPaneLambda5(pane);
	}

	// rethrows any exception unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
