/*
 * Stateless function that turns a Map into an annimon Stream of its entries through Stream.of;
 * create always returns the same shared instance.
 */
package com.zenrodor.java.network;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;

import java.util.Map;

final class MapToStreamFunction implements Function
{
	private static final MapToStreamFunction INSTANCE = new MapToStreamFunction();

	private MapToStreamFunction()
	{
	}

	public final Object apply(Object map)
	{
		return Stream.of((Map)map);
	}

	public static Function create()
	{
		return INSTANCE;
	}
}
