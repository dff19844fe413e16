/*
 * A Jackson deserializer that reads a JSON object into a map of string keys to string values;
 * ApiResponse names it for its headers.
 */
package com.zenrodor.java.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Map;

class HeadersDeserializer extends JsonDeserializer<Map<String, String>> {
	/**
	 * The anonymous subclass keeps the Map<String, String> type arguments at run time, so
	 * readValueAs can build the typed map.
	 */
	final TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {};

	private HeadersDeserializer() {
	}

	@SuppressWarnings({"unchecked", "raw"})
	@Override
	public Map<String, String> deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
		return (Map) jp.readValueAs(typeReference);
	}
}
