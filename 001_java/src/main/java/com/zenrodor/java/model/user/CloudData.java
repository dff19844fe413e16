package com.zenrodor.java.model.user;

import java.util.HashMap;
import java.util.List;

public class CloudData extends HashMap<String, Object>
{
	/*****************************************************************************************************************/
	/*** Constructors                                                                                              ***/
	/*****************************************************************************************************************/

	/*** Private                                                                                                   ***/

	private CloudData()
	{

	}

	/*****************************************************************************************************************/
	/*** Static methods                                                                                            ***/
	/*****************************************************************************************************************/

	public static CloudData create()
	{
		return new CloudData();
	}

	/*****************************************************************************************************************/
	/*** Public methods                                                                                            ***/
	/*****************************************************************************************************************/

	public CloudData add(final String key, final Object object)
	{
		if (key != null && object != null && (!(object instanceof List<?>) || !((List<?>) object).isEmpty()))
		{
			put(key, object);
		}

		return this;
	}
}
