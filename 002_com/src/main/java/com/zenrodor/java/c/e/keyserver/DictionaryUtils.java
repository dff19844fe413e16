/*
 * Static helper that builds a copy of a JSON-style dictionary without its null-valued entries.
 */
package com.zenrodor.java.c.e.keyserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides static methods for json dictionaries.
 *
 */
public class DictionaryUtils {

	/**
	 * Returns a new HashMap, so the input is untouched and entry order is not kept. With recursive
	 * false, nested values are shared, not copied. With recursive true, nested maps are cleaned
	 * and lists are copied, but null list elements stay and lists inside lists are not descended.
	 * Example: {"a":null,"b":{"c":null},"d":[null,{"e":null}]} gives {"b":{},"d":[null,{}]}.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> removeNullObjects(Map<String, Object> dictionary, boolean recursive) {
		Map<String, Object> resultDictionary = new HashMap<>();

		Iterator<Map.Entry<String, Object>> iterator = dictionary.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			String key = entry.getKey();
			Object value = entry.getValue();

			// Null values are skipped, but a nested map emptied by cleaning is still kept.
			if (value == null) {
				continue;
			} else if (recursive && value instanceof Map) {
				Map<String, Object> dictionaryValue = (Map<String, Object>) value;
				// replace old value with new one
				resultDictionary.put(key, removeNullObjects(dictionaryValue, recursive));
			} else if (recursive && value instanceof List) {
				List<Object> listValue = (List<Object>) value;
				// replace old value with new one
				List<Object> resultList = new ArrayList<Object>();
				for (Object listObject : listValue) {
					if (listObject instanceof Map) {
						Map<String, Object> listMap = removeNullObjects((Map<String, Object>) listObject, recursive);
						resultList.add(listMap);
					} else {
						resultList.add(listObject);
					}
				}
				resultDictionary.put(key, resultList);
			} else {
				resultDictionary.put(key, value);
			}
		}

		return resultDictionary;
	}
}
