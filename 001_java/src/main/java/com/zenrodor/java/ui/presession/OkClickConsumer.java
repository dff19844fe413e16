/*
 * Adapts an RxJava Consumer to ProxyPane. Each received value is cast to Integer and passed, with
 * the captured pane, to ProxyPane._lambda$null$0, and any throwable is rethrown unchanged.
 */
package com.zenrodor.java.ui.presession;

import io.reactivex.functions.Consumer;

final class OkClickConsumer implements Consumer {
	private final ProxyPane pane;

	private OkClickConsumer(ProxyPane pane) {
		this.pane = pane;
	}

	public final void accept(Object value) {
		try {
			ProxyPane._lambda$null$0(this.pane, (Integer) value);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static Consumer lambdaFactory(ProxyPane pane) {
		return new OkClickConsumer(pane);
	}

	// rethrows any exception unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
