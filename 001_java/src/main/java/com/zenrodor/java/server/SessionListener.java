/*
 * Callback contract through which OAuthSession reports to its owner: the new access and refresh
 * token pair after a successful refresh, and each cache snapshot that CacheUpdateBridge forwards
 * when the server cache writes. An access-token-only callback is also declared.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.network.cache.CacheEntry;

import java.util.concurrent.ConcurrentHashMap;

public interface SessionListener {

	/**
	 * Receive access token update callback.
	 * 
	 * @param accessToken
	 *            accessToken
	 */
	void onAccessTokenUpdated(String accessToken);

	/**
	 * Receive refresh token update callback.
	 * 
	 * @param accessToken
	 *            accessToken
	 * @param refreshToken
	 *            refreshToken
	 */
	void onTokenPairUpdated(String accessToken, String refreshToken);

	/**
	 * Called when the cache was updated.
	 * 
	 * @param cache
	 *            cache
	 */
	void onCacheUpdated(ConcurrentHashMap<String, CacheEntry> cache);

}
