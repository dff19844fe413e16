/*
 * Callback that receives the whole response cache, keyed by string.
 */
package com.zenrodor.java.network;

import java.util.concurrent.ConcurrentHashMap;

public interface CacheUpdateListener {
    void update(ConcurrentHashMap<String, ApiResponse> responseCache);
}
