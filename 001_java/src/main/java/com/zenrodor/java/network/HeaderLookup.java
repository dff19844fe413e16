/*
 * Function that, given a header name, returns that header's value from one captured OkHttp
 * Response, or null when the header is absent.
 */
package com.zenrodor.java.network;

import com.annimon.stream.function.Function;

import okhttp3.Response;

final class HeaderLookup implements Function
{
	private final Response response;

	private HeaderLookup(Response response)
	{
		this.response = response;
	}

	public final Object apply(Object header)
	{
		return this.response.header((String)header);
	}

	public static Function create(Response response)
	{
		return new HeaderLookup(response);
	}
}
