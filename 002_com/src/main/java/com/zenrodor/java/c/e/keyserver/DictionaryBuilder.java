/*
 * Builds a string-keyed map by chaining add calls, storing an entry only when both key and value
 * are present and a list value has at least one element. The builder is itself the HashMap, so it
 * can be passed wherever a Map<String, Object> is expected.
 */
package com.zenrodor.java.c.e.keyserver;

import java.util.HashMap;
import java.util.List;

public class DictionaryBuilder extends HashMap<String, Object>
{
	/*****************************************************************************************************************/
	/*** Constructors                                                                                              ***/
	/*****************************************************************************************************************/

	/*** Private                                                                                                   ***/

	private DictionaryBuilder()
	{

	}

	/*****************************************************************************************************************/
	/*** Static methods                                                                                            ***/
	/*****************************************************************************************************************/

	public static DictionaryBuilder create()
	{
		return new DictionaryBuilder();
	}

	/*****************************************************************************************************************/
	/*** Public methods                                                                                            ***/
	/*****************************************************************************************************************/

	public DictionaryBuilder add(final String key, final Object object)
	{
		// A null key, a null value or an empty List is dropped silently; for example
		// create().add("a", 1).add("b", new ArrayList<>()) holds only "a". A later add with the
		// same key replaces the earlier value.
		if (key != null && object != null && (!(object instanceof List<?>) || !((List<?>) object).isEmpty()))
		{
			put(key, object);
		}

		return this;
	}
}
