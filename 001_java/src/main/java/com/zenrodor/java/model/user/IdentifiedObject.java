package com.zenrodor.java.model.user;

import com.zenrodor.java.c.e.keyserver.DictionaryUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an entity which is received from the key server.
 *
 */
public abstract class IdentifiedObject {
	public static final String ID_JSON_KEY = "id";
	public static final String HREF_JSON_KEY = "href";
	public static final String REF_ID_JSON_KEY = "$id";

	protected String id;
	protected String href;
	protected Integer refId;
	protected boolean expanded;

	protected IdentifiedObject() {
	}

	protected IdentifiedObject(Map<String, Object> jsonDictionary, Map<Integer, IdentifiedObject> entityMap) {
		this.id = (String) jsonDictionary.get(ID_JSON_KEY);
		this.href = (String) jsonDictionary.get(HREF_JSON_KEY);

		this.refId = (Integer) jsonDictionary.get(REF_ID_JSON_KEY);
		if (this.refId != null) {
			this.expanded = true;
			entityMap.put(refId, this);
		}
	}

	/**
	 * The id of the entity.
	 *
	 * @return the entity id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id of the entity.
	 *
	 * @param id the entity id
	 */
	public void setId(String id) {
		this.id = id;
	}

	public Map<String, Object> getDictionaryRepresentation(boolean withExpansion) {
		Map<String, Object> dictionary = new HashMap<>();

		// add fields
		dictionary.put(ID_JSON_KEY, this.id);

		// remove all null values from dictionary
		dictionary = DictionaryUtils.removeNullObjects(dictionary, true);

		return dictionary;
	}

	/**
	 * Indicates whether the entity was expanded inside other entity.
	 *
	 * @return true if entity was expanded, otherwise false
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Sets if entity was expanded inside other entity.
	 *
	 * @param expanded true if entity was expanded
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
