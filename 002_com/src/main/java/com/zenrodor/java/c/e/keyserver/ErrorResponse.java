package com.zenrodor.java.c.e.keyserver;

import java.util.List;
import java.util.Map;

/**
 * Represents an error response from the key server.
 *
 */
public class ErrorResponse {
	public static String ERROR_JSON_KEY = "error";
	public static String ERRORS_JSON_KEY = "errors";
	public static String ERROR_DESCRIPTION_JSON_KEY = "error_description";
	public static String MESSAGE_JSON_KEY = "message";
	public static String ADDITIONAL_INFORMATION_JSON_KEY = "additional_information";

	private String error;
	private String description;
	private Map<String, Object> additionalInformation;

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing an error response
	 */
	@SuppressWarnings("unchecked")
	public ErrorResponse(Map<String, Object> jsonDictionary) {
		if (jsonDictionary.containsKey(ERRORS_JSON_KEY)) {
			List<Map<String, Object>> errors = (List<Map<String, Object>>) jsonDictionary.get(ERRORS_JSON_KEY);
			Map<String, Object> error = errors.get(0);

			this.description = (String) error.get(MESSAGE_JSON_KEY);
		} else {
			this.error = (String) jsonDictionary.get(ERROR_JSON_KEY);
			this.description = (String) jsonDictionary.get(ERROR_DESCRIPTION_JSON_KEY);

			this.additionalInformation = (Map<String, Object>) jsonDictionary.get(ADDITIONAL_INFORMATION_JSON_KEY);
		}
	}

	/**
	 * Gets the name of the error.
	 *
	 * @return the name of the error
	 */
	public String getError() {
		return this.error;
	}

	/**
	 * Gets a description of the error.
	 *
	 * @return the description of the error
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Gets additional information about the error.
	 *
	 * @return the additional information
	 */
	public Map<String, Object> getAdditionalInformation() {
		return this.additionalInformation;
	}
}
