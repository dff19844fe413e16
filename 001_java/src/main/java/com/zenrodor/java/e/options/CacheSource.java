package com.zenrodor.java.e.options;

/**
 * Describes from which datasource the data should be retrieved
 */
public enum CacheSource {
    /**
     * Retrieve the items from the in-memory cache
     */
    MEMORY,

    /**
     * Retrieve the items from the local database cache
     */
    DATABASE,

    /**
     * Force a request to the remote and the items will be polled from the remote data source
     */
    REMOTE,

    /**
     * Refresh the local cache and retrieve the items from the remote data source
     */
    REFRESH,
}
