/*
 * JSON conversion in three styles: plain conversion through Parsers.json, Jackson output with a
 * plain mapper, and Jackson output and input with a typed mapper that embeds class names so values
 * read back as their own types. Each method logs a failure and throws UtilityException, and the
 * original exception reaches only the log.
 */
package com.zenrodor.java.util;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.serialization.ParserException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectMapper.DefaultTyping;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

public class JsonHelper
{
	private final static ObjectMapper plainMapper;
	private final static ObjectMapper typedMapper;

	/**
	 * Both mappers are built once and shared. Jackson's ObjectMapper can be used from many threads
	 * once it is configured.
	 */
	static
	{
		typedMapper = new ObjectMapper();
		typedMapper.enableDefaultTyping();
		// Turning off FAIL_ON_EMPTY_BEANS makes objects without serializable properties write as
		// {} instead of failing.
		typedMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		// This later call replaces the earlier default with NON_FINAL, so type info is written for
		// every non-final type.
		typedMapper.enableDefaultTyping(DefaultTyping.NON_FINAL);

		plainMapper = new ObjectMapper();
		plainMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	}

	public static String toJson(Object object)
	{
		try
		{
			return Parsers.json.write(object);
		}
		catch(ParserException e)
		{
			Logger.getAnalytics().error("json-helper to-json", e);
			throw new UtilityException();
		}
	}

	public static <T> T toObject(String json, Class<T> classOfT)
	{
		try
		{
			return Parsers.json.read(json, classOfT);
		} catch(ParserException e)
		{
			Logger.getAnalytics().error("json-helper to-object", e);
			throw new UtilityException();
		}
	}

	public static String toJsonIgnoreEmptyBeans(Object object)
	{
		try
		{
			return plainMapper.writeValueAsString(object);
		} catch(JsonProcessingException e)
		{
			Logger.getAnalytics().error("json-helper to-json-ignore-empty-beans", e);
			throw new UtilityException();
		}
	}

	public static String toJsonClassHandling(Object object)
	{
		try
		{
			return typedMapper.writeValueAsString(object);
		} catch(JsonProcessingException e)
		{
			Logger.getAnalytics().error("json-helper to-json-class-handling", e);
			throw new UtilityException();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T toObjectClassHandling(String json)
	{
		try
		{
			// The embedded type info decides the concrete class. The cast to T is unchecked, so a
			// wrong T fails only where the caller uses the value.
			return (T) typedMapper.readValue(json, Object.class);
		} catch(IOException e)
		{
			Logger.getAnalytics().error("json-helper to-object-class-handling", e);
			throw new UtilityException();
		}
	}
}
