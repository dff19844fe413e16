/*
 * Error raised when a storage provider request fails. It keeps the HTTP status of that request, an
 * error text and an optional message id, and exposes them through getters. The superclass message
 * and cause are never set, so callers must read the details from these fields.
 */
package com.zenrodor.java.api.errors;

import com.zenrodor.java.network.http.HttpStatus;

/**
 * This exception indicates an error when accessing a storage provider.
 */
public class StorageException extends Exception {
	/**
	 * Status of the request that failed; it is stored as given and may be null.
	 */
	private HttpStatus response;
	private String apiErrorMessage;
	/**
	 * Optional identifier for the error text; it is null whenever the two-argument constructor was
	 * used.
	 */
	private String errorMessageId;
	
	/**
	 * Initializes the StorageException with the response, 
	 * an error message and an unique error message id.
	 *
	 * @param response request response which raised the exception
	 * @param apiErrorMessage error message which describes the error
	 * @param errorMessageId unique id to identify the error message
	 */
	public StorageException(HttpStatus response, String apiErrorMessage, String errorMessageId) {
		// No message is passed to Exception, so getMessage() holds no text; the details live only
		// in the fields below.
		super();
		this.response = response;
		this.apiErrorMessage = apiErrorMessage;
		this.errorMessageId = errorMessageId;
	}
	
	/**
	 * Initializes the StorageException with the response and an error message.
	 *
	 * @param response request response which raised the exception
	 * @param apiErrorMessage error message which describes the error
	 */
	public StorageException(HttpStatus response, String apiErrorMessage){
		// Delegates to the full constructor with a null message id, so both paths initialise the
		// fields in one place.
		this(response, apiErrorMessage, null);
	}

	/**
	 * Gets the request response which raised the exception.
	 *
	 * @return the request response
	 */
	public HttpStatus getResponse() {
		return response;
	}

	// the name the operators read the status by
	public HttpStatus getStatus() {
		return getResponse();
	}

	/**
	 * Gets the error message which describes the error.
	 *
	 * @return the error message
	 */
	public String getApiErrorMessage() {
		return apiErrorMessage;
	}

	/**
	 * Gets the unique id to identify the error message.
	 *
	 * @return the error message id
	 */
	public String getErrorMessageId() {
		return errorMessageId;
	}
}
