/*
 * An RxJava Function that maps each String to the boxed result of the captured pane's isValidPort.
 */
package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Function;

final class IsValidPortFunction implements Function {
	private final ProxyPane pane;

	private IsValidPortFunction(ProxyPane pane) {
		this.pane = pane;
	}

	public final Object apply(Object value) {
		return this.pane.isValidPort((String) value);
	}

	public static Function lambdaFactory(ProxyPane pane) {
		return new IsValidPortFunction(pane);
	}
}
