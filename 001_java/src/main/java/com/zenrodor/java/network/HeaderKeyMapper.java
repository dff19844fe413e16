/*
 * Stateless function that maps a header string through OkHttpRequestClient.headerKey; create
 * always returns the same shared instance.
 */
package com.zenrodor.java.network;

import com.annimon.stream.function.Function;

final class HeaderKeyMapper implements Function
{
	private static final HeaderKeyMapper INSTANCE = new HeaderKeyMapper();

	private HeaderKeyMapper()
	{
	}

	public final Object apply(Object header)
	{
		return OkHttpRequestClient.headerKey((String)header);
	}

	public static Function create()
	{
		return INSTANCE;
	}
}
