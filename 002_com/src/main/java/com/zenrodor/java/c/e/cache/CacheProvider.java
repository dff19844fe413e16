/*
 * Supplies the pair of strings that CacheAccessor.getCache returns.
 */
package com.zenrodor.java.c.e.cache;

import com.zenrodor.java.common.util.Pair;

public interface CacheProvider {
    Pair<String, String> getCache();
}
