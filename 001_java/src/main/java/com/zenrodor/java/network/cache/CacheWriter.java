/*
 * Receives the whole urlCache map of string keys to CacheEntry values in a single write call.
 */
package com.zenrodor.java.network.cache;

import java.util.concurrent.ConcurrentHashMap;

public interface CacheWriter {
    void write(ConcurrentHashMap<String, CacheEntry> urlCache);
}
