package com.zenrodor.java.c.e.errors;

/**
 * A collection of exceptions that are thrown from the api client.
 *
 */
public class ApiException extends Exception {

	public ApiException() {
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
