/*
 * Storage for cached responses: store saves an ETag, body and headers under a name, and load
 * returns the entry for a URL.
 */
package com.zenrodor.java.network.cache;

import java.util.Map;

public interface ResponseCache {
    void store(String name, String eTag, String body, Map<String, String> headers);
    CacheEntry load(String url);

    default CacheEntry get(String url) {
        return load(url);
    }

    default void put(String name, String eTag, String body, Map<String, String> headers) {
        store(name, eTag, body, headers);
    }
}
