package com.zenrodor.java.network;

import java.util.Map;

/**
 * the ETag cache of a session as the request executor uses it: configure stores (key, etag, content,
 * headers), findResponse returns the entry of a key; ProxyCache extends it
 */
public interface CacheStore {
    void configure(String key, String etag, String contentString, Map<String, String> headers);
    ApiResponse findResponse(String key);
}
