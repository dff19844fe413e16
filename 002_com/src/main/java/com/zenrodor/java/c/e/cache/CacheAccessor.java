/*
 * Static access point that delegates getCache to a provider that callers must assign first.
 */
package com.zenrodor.java.c.e.cache;

import com.zenrodor.java.common.util.Pair;

public class CacheAccessor {
    public static CacheProvider provider;

    public static Pair<String, String> getCache() {
        return provider.getCache();
    }
}
