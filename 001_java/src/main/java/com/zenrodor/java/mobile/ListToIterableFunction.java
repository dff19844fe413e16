/*
 * Identity cast that lets flatMapIterable split each emitted listing into single items; one
 * stateless shared instance serves every call.
 */
package com.zenrodor.java.mobile;

import io.reactivex.functions.Function;

import java.util.List;

final class ListToIterableFunction implements Function {

	private static final ListToIterableFunction INSTANCE =
			new ListToIterableFunction();

	private ListToIterableFunction() {
	}

	public final Object apply(Object it) {
		return (List)it;
	}

	public static Function getInstance() {
		return INSTANCE;
	}

}
