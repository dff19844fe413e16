/*
 * Parses JSON into a dictionary through the parent parser, then replaces each nested object
 * holding a "$ref" integer with the object that declared the same "$id". Each read method runs the
 * parent read and then resolveReferences, which first indexes every "$id" object in the whole tree
 * and only then walks it again, so a reference may point to an object that appears later. The
 * parsed maps and lists are changed in place and returned.
 */
package com.zenrodor.java.c.e.cache;

import com.zenrodor.java.serialization.JacksonParser;
import com.zenrodor.java.serialization.ParserException;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends default json parser to resolve referenced entities.
 *
 */
public class ReferenceResolver extends JacksonParser {

	@Override
	public Map<String, Object> readDictionaryFromFile(File file) throws ParserException {
		Map<String, Object> rawValue = super.readDictionaryFromFile(file);
		return resolveReferences(rawValue);
	}

	@Override
	public Map<String, Object> readDictionaryFromString(String jsonString) throws ParserException {
		Map<String, Object> rawValue = super.readDictionaryFromString(jsonString);
		return resolveReferences(rawValue);
	}

	@Override
	public Map<String, Object> readDictionaryFromStream(InputStream stream) throws ParserException {
		Map<String, Object> rawValue = super.readDictionaryFromStream(stream);
		return resolveReferences(rawValue);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> resolveReferences(Map<String, Object> dictionary) {
		// Indexing must finish before resolving, or forward references would find no target.
		Map<Integer, Map<String, Object>> idEntityMap = indexById(dictionary);
		return (Map<String, Object>) resolveValue(dictionary, idEntityMap);
	}

	@SuppressWarnings("unchecked")
	private Object resolveValue(Object value, Map<Integer, Map<String, Object>> idEntityMap) {
		if (value instanceof Map) {
			// resolve dictionary
			Map<String, Object> dictionary = (Map<String, Object>) value;
			// A "$ref" whose value is not an Integer throws ClassCastException here.
			Integer reference = (Integer) dictionary.get("$ref");
			// The whole object is swapped for its target and its other keys are dropped; an id
			// with no match gives null. The target is not walked again, so a reference back to an
			// ancestor cannot loop.
			if (reference != null) {
				// resolve reference
				return idEntityMap.get(reference);
			}
			// put only replaces values of keys already present, so the key set does not change
			// during the loop.
			for (String key : dictionary.keySet()) {
				Object v = dictionary.get(key);
				dictionary.put(key, resolveValue(v, idEntityMap));
			}
			return dictionary;
		} else if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			for (int i = 0; i < list.size(); i++) {
				Object v = list.get(i);
				list.set(i, resolveValue(v, idEntityMap));
			}
			return list;
		} else {
			// Scalars and nulls come back unchanged.
			return value;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<Integer, Map<String, Object>> indexById(Object value) {
		Map<Integer, Map<String, Object>> idMap = new HashMap<Integer, Map<String, Object>>();
		if (value instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) value;
			Integer entityId = (Integer) map.get("$id");
			// On duplicate ids the object indexed last wins, since children are merged after their
			// parent.
			if (entityId != null) {
				idMap.put(entityId, map);
			}
			for (Object v : map.values()) {
				idMap.putAll(indexById(v));
			}
		} else if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			for (Object v : list) {
				idMap.putAll(indexById(v));
			}
		}
		return idMap;
	}

}
