/*
 * Adapts an OAuthSession to the CacheWriter interface so that cache writes reach the session's
 * listener. The listener is read at each write, so a listener set later still receives updates,
 * and writes made while none is set are dropped.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.network.cache.CacheEntry;
import com.zenrodor.java.network.cache.CacheWriter;

import java.util.concurrent.ConcurrentHashMap;

final class CacheUpdateBridge implements CacheWriter {
	private final OAuthSession tokenSession;

	private CacheUpdateBridge(OAuthSession tokenSession) {
		this.tokenSession = tokenSession;
	}

	@Override
	public void write(ConcurrentHashMap<String, CacheEntry> update) {
		if (tokenSession.listener != null) {
			tokenSession.listener.onCacheUpdated(update);
		}
	}

	public static CacheWriter of(OAuthSession tokenSession) {
		return new CacheUpdateBridge(tokenSession);
	}
}
