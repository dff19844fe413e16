/*
 * A map that keeps at most a given number of entries: adding one more drops the entry that was
 * used least recently. Safe for use from several threads.
 */
package com.zenrodor.java.common.collections;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedCache<K, V> {
    private final Map<K, V> entries;

    public LimitedCache(final int maxSize) {
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized V put(K key, V value) {
        return entries.put(key, value);
    }

    /**
     * A copy of the current entries.
     */
    public synchronized Map<K, V> asMap() {
        return new LinkedHashMap<>(entries);
    }
}
