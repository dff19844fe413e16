/*
 * Reads the JSON object for the cache into a map from string keys to CacheEntry values. It hands
 * the parser a fixed type reference, so Jackson binds each value as CacheEntry instead of a
 * generic map.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.network.cache.CacheEntry;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Map;

class EtagCacheDeserializer extends JsonDeserializer<Map<String, CacheEntry>> {
    final TypeReference<Map<String, CacheEntry>> etagMapType = new EtagCacheTypeReference(this);

    private EtagCacheDeserializer() {
    }

    @Override
    public Map<String, CacheEntry> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return p.readValueAs(etagMapType);
    }
}
