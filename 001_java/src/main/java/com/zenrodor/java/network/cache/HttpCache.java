/*
 * The ETag cache a session hands to the HTTP clients it creates (ServerCache is the one in use).
 */
package com.zenrodor.java.network.cache;

public interface HttpCache extends ResponseCache {
}
