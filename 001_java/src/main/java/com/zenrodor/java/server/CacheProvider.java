/*
 * Supplies the current string-to-string cache that CacheAccess hands out through its static
 * provider field.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.common.collection.Member;

public interface CacheProvider {

	/**
	 * Get the current cache.
	 * 
	 * @return the current cache
	 */
	public Member<String, String> getCache();

}
