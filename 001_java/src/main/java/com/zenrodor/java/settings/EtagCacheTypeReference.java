/*
 * Subclasses TypeReference so the full generic type Map<String, CacheEntry> is kept at runtime for
 * Jackson; it also stores the deserializer that created it.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.network.cache.CacheEntry;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class EtagCacheTypeReference extends TypeReference<Map<String, CacheEntry>> {
    EtagCacheTypeReference(final EtagCacheDeserializer outerDeserializer) {
        super();
        this.outerDeserializer = outerDeserializer;
    }

    final EtagCacheDeserializer outerDeserializer;
}
