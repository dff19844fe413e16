/*
 * Keeps one process-wide CacheProvider in a static field and returns that provider's current
 * string cache; getCache throws NullPointerException until the field is assigned.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.common.collection.Member;

public class CacheAccess {

	public static CacheProvider cacheProvider;

	/**
	 * Get the current cache.
	 * 
	 * @return the current cache
	 */
	public static Member<String, String> getCache() {
		return cacheProvider.getCache();
	}

}
