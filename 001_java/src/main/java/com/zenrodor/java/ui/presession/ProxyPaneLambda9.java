package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Function;

final class ProxyPaneLambda9 implements Function {
	private final ProxyPane pane;

	private ProxyPaneLambda9(ProxyPane pane) {
		this.pane = pane;
	}

	public final Object apply(Object value) {
		return this.pane.isValidPort((String) value);
	}

	public static Function lambdaFactory(ProxyPane pane) {
		return new ProxyPaneLambda9(pane);
	}
}
