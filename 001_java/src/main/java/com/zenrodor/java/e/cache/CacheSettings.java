/*
 * Holds the cache's size limit, which Jackson reads from and writes to JSON under the key maxSize.
 */
package com.zenrodor.java.e.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CacheSettings {

    /**
     * 500 * 1024 * 1024 = 524288000 bytes, which fits in an int.
     */
    public static final int DEFAULT_MAX_SIZE = 500 * 1024 * 1024; // 500 MiB
    private final static String MAX_SIZE_KEY = "maxSize";

    @JsonProperty(MAX_SIZE_KEY)
    private long maxSize;

    /**
     * CacheSettingsStore uses this when no stored settings can be read.
     */
    CacheSettings() {
        this(DEFAULT_MAX_SIZE);
    }

    @JsonCreator
    private CacheSettings(@JsonProperty(MAX_SIZE_KEY) long maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Maximum overall size the cache manager can occupy
     *
     * @return
     */
    long getMaxSize() {
        return this.maxSize;
    }

    void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

}
