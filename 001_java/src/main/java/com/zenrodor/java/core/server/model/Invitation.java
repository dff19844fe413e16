package com.zenrodor.java.core.server.model;

import com.zenrodor.java.model.user.IdentifiedObject;

import com.zenrodor.java.c.e.keyserver.DictionaryUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an email received from the key server.
 *
 */
public class Invitation extends IdentifiedObject {
	public static final String EMAIL_JSON_KEY = "email";
	private String email;

	protected Invitation() {
	}

	public Invitation(String email) {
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
