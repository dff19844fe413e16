/*
 * Storage error for the case where a storage provider reports a conflict. It adds no state of its
 * own: both constructors pass through to StorageException, and the ApiFailure marker tags it as an
 * API-side failure.
 */
package com.zenrodor.java.api.errors;

import com.zenrodor.java.network.http.HttpStatus;

/**
 * This exception indicates a conflict when accessing a storage provider.
 */
public class StorageConflictException extends StorageException implements ApiFailure {

	/**
	 * Initializes the StorageConflictException with the response and
	 * an error message.
	 *
	 * @param coreServiceBody request response which raised the exception
	 * @param errorMessageString error message which describes the error
	 * @param errorMessageId unique id to identify the error message
	 */
	public StorageConflictException(HttpStatus coreServiceBody, String errorMessageString, String errorMessageId) { 
		// All three values are stored by StorageException and read back through its getters.
		super(coreServiceBody, errorMessageString, errorMessageId);
	}
	
	/**
	 * Initializes the StorageConflictException with the response and
	 * an error message.
	 *
	 * @param coreServiceBody request response which raised the exception
	 * @param errorMessageString error message which describes the error
	 */
	public StorageConflictException(HttpStatus coreServiceBody, String errorMessageString) { 
		// The error message id stays null here, because the two-argument StorageException
		// constructor supplies null for it.
		super(coreServiceBody, errorMessageString);
	}
}
