package com.zenrodor.java.network;

import java.util.Map;

/**
 * represents an interface of caching methods
 */
public interface ProxyCache extends CacheStore {
    void configure(String cacheFilePath, String pacUrl, String userAgent, Map<String, String> bootstrapHostAddresses);
    ApiResponse findResponse(String url);
}
