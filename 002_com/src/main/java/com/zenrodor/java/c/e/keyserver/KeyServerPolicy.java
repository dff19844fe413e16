/*
 * Holds one key and value pair of strings, filled either directly or from a parsed map under its
 * "key" and "value" entries. The fields are private and have no setters, so the pair is fixed once
 * built, and toString renders both fields.
 */
package com.zenrodor.java.c.e.keyserver;

import java.util.Map;

public class KeyServerPolicy
{
	/*****************************************************************************************************************/
	/*** Constants                                                                                                 ***/
	/*****************************************************************************************************************/

	public static final String KEY_JSON_KEY = "key";

	/**
	 * The two JSON_KEY constants name the map entries that the dictionary constructor reads.
	 */
	public static final String VALUE_JSON_KEY = "value";

	/*****************************************************************************************************************/
	/*** Fields                                                                                                    ***/
	/*****************************************************************************************************************/

	/*** Private                                                                                                   ***/

	private String key;

	private String value;

	/*****************************************************************************************************************/
	/*** Constructors                                                                                              ***/
	/*****************************************************************************************************************/

	/*** Protected                                                                                                 ***/

	protected KeyServerPolicy() {}

	/*** Public                                                                                                    ***/

	public KeyServerPolicy(final Map<String, Object> dictionary)
	{
		// Each entry is cast straight to String, so an absent entry leaves the field null, while a
		// value of another type, such as a number, throws ClassCastException here.
		key = (String) dictionary.get(KEY_JSON_KEY);
		value = (String) dictionary.get(VALUE_JSON_KEY);
	}

	public KeyServerPolicy(final String key, final String value)
	{
		// No checks are made; either argument may be null and is returned unchanged by the
		// getters.
		this.key = key;
		this.value = value;
	}

	/*****************************************************************************************************************/
	/*** Getters                                                                                                   ***/
	/*****************************************************************************************************************/

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	/*****************************************************************************************************************/
	/*** Overridden methods                                                                                        ***/
	/*****************************************************************************************************************/

	@Override
	public String toString()
	{
		// Missing fields print as "null"; a policy built from "a" and "b" prints as
		// KeyServerPolicy [Key: a, Value: b].
		return String.format("KeyServerPolicy [Key: %s, Value: %s]", getKey(), getValue());
	}
}
