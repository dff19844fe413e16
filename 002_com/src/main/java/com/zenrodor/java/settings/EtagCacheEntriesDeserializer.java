/*
 * Jackson deserializer that reads a JSON object into a map from string keys to ApiResponse values;
 * ServerSettingsImpl uses it for its ETag cache field and creator argument.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.network.ApiResponse;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Map;

/**
 * Custom deserializer for `Map<String, ApiResponse>`.
 */
class EtagCacheEntriesDeserializer extends JsonDeserializer<Map<String, ApiResponse>> {

    /**
     * The anonymous subclass keeps the full generic type at runtime, so values are bound as
     * ApiResponse rather than as plain maps.
     */
    final TypeReference<Map<String, ApiResponse>> typeReference = new TypeReference<Map<String, ApiResponse>>() {
    };

    private EtagCacheEntriesDeserializer() {
    }

    @Override
    public Map<String, ApiResponse> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        return jsonParser.readValueAs(typeReference);
    }

}
