package com.zenrodor.java.network;

import java.util.Map;

/**
 * represents an interface of caching methods
 */
public interface ProxyCache extends CacheStore {
    void configure(String key, String etag, String contentString, Map<String, String> headers);
    ApiResponse findResponse(String key);
}
