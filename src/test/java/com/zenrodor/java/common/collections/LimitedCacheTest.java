package com.zenrodor.java.common.collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LimitedCacheTest {

    @Test
    void dropsTheLeastRecentlyUsedEntryBeyondTheLimit() {
        LimitedCache<String, Integer> cache = new LimitedCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);

        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        assertEquals(3, cache.get("c"));
        assertEquals(2, cache.asMap().size());
    }
}
