/*
 * Jackson deserializer that reads a JSON object into a Map of strings to strings; CacheEntry uses
 * it for its headers.
 */
package com.zenrodor.java.network.cache;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Map;

class StringMapDeserializer extends JsonDeserializer<Map<String, String>> {

    private StringMapDeserializer() {
    }

    /**
     * The anonymous subclass captures the full generic type, which a plain Map.class could not
     * carry, so the values are read as strings.
     */
    final TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
    };

    @Override
    public Map<String, String> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Reads the current JSON value as that map type; input that does not fit surfaces as an
        // IOException from Jackson.
        return parser.readValueAs(typeReference);
    }
}
