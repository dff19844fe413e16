/*
 * ETag cache of a server session: keeps up to 1000 responses by URL (the least recently used one
 * is dropped first), starts from the state saved earlier and hands a copy of the whole cache to the
 * CacheWriter after each store, so that the session can save it.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.network.cache.CacheEntry;
import com.zenrodor.java.network.cache.CacheWriter;
import com.zenrodor.java.network.cache.HttpCache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerCache implements HttpCache {

    private static final int MAX_ENTRIES = 1000;

    private final CacheWriter writer;
    private final Map<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public ServerCache(CacheWriter writer, Map<String, CacheEntry> initialState) {
        this.writer = writer;
        if (initialState != null) {
            entries.putAll(initialState);
        }
    }

    /**
     * An entry without ETag, body or headers is not stored.
     */
    @Override
    public void store(String name, String eTag, String body, Map<String, String> headers) {
        ConcurrentHashMap<String, CacheEntry> copy;
        synchronized (entries) {
            if (eTag == null || body == null || headers == null) {
                return;
            }
            entries.put(name, new CacheEntry(eTag, body, headers));
            copy = new ConcurrentHashMap<>(entries);
        }
        if (writer != null) {
            writer.write(copy);
        }
    }

    @Override
    public CacheEntry load(String url) {
        synchronized (entries) {
            return entries.get(url);
        }
    }
}
