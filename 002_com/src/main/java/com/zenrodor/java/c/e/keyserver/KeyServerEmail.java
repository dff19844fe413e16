package com.zenrodor.java.c.e.keyserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an email received from the key server.
 *
 */
public class KeyServerEmail extends KeyServerEntity {
	public static final String EMAIL_JSON_KEY = "email";
	private String email;

	protected KeyServerEmail() {
	}

	public KeyServerEmail(String email) {
		this.email = email;
	}

	/**
	 * The email address.
	 *
	 * @return the email address
	 */
	public String getEmail() {
		return email;
	}

	@Override
	public Map<String, Object> getDictionaryRepresentation(boolean withExpansion) {
		Map<String, Object> dictionary = new HashMap<>();

		// add fields
		dictionary.put(EMAIL_JSON_KEY, this.email);

		// remove all null values from dictionary
		dictionary = DictionaryUtils.removeNullObjects(dictionary, true);

		return dictionary;
	}
}
