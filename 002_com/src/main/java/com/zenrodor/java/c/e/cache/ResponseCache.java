package com.zenrodor.java.c.e.cache;

import com.zenrodor.java.common.collections.LimitedCache;
import com.zenrodor.java.network.ApiResponse;
import com.zenrodor.java.network.CacheUpdateListener;
import com.zenrodor.java.network.ProxyCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to save and find cached responses.
 *
 */
public class ResponseCache implements ProxyCache {
	private static final Object LOCK = new Object();
	private CacheUpdateListener listener;
	private LimitedCache<String, ApiResponse> responseCache;

	/**
	 * Creates a new instance and fills up the cache with preset values.
	 *
	 * @param listener 		a listener for cache updates.
	 * @param entries	 	the entries to fill the cache with.
	 */
	public ResponseCache(CacheUpdateListener listener, Map<String, ApiResponse> entries) {
		synchronized (LOCK) {
			this.listener = listener;
			this.responseCache = new LimitedCache<>(1000);
			for (Map.Entry<String, ApiResponse> entry : entries.entrySet()) {
				this.responseCache.put(entry.getKey(), entry.getValue());;
			}
		}
	}

	@Override
	public void configure(String key, String etag, String contentString, Map<String, String> headers) {
		synchronized (LOCK) {
			if(etag == null || contentString == null || headers == null) {
				return;
			}

			ApiResponse response = new ApiResponse(etag, contentString, headers);
			this.responseCache.put(key, response);

			if (this.listener != null) {
				ConcurrentHashMap<String, ApiResponse> copy = new ConcurrentHashMap<>(this.responseCache.asMap());
				this.listener.update(copy);
			}
		}
	}

	@Override
	public ApiResponse findResponse(String cacheKey) {
		synchronized (LOCK) {
			return this.responseCache.get(cacheKey);
		}
	}
}
