package com.zenrodor.java.c.e.errors;

import com.zenrodor.java.network.http.HttpStatus;

import java.util.Map;

/**
 * The request failed due to a server error and could be retried later.
 *
 */
public class ServerException extends ApiException {

	// 001's server layer (server/ServerApi, OAuthSession) reports the reply's status and its
	// error fields with the exception.
	private HttpStatus statusCode;
	private String error;
	private String description;
	private Map<String, Object> additionalInformation;

	public ServerException() {
	}

	/**
	 * A failure that 001's sign-in path names by its own type (protection.server.exceptions).
	 */
	public ServerException(String message) {
		super(message, null);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerException(HttpStatus statusCode, String error, String description) {
		this(statusCode, error, description, null);
	}

	public ServerException(HttpStatus statusCode, String error, String description, Map<String, Object> additionalInformation) {
		super(description, null);
		this.statusCode = statusCode;
		this.error = error;
		this.description = description;
		this.additionalInformation = additionalInformation;
	}

	public HttpStatus getStatusCode() {
		return statusCode;
	}

	public String getError() {
		return error;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, Object> getAdditionalInformation() {
		return additionalInformation;
	}
}
