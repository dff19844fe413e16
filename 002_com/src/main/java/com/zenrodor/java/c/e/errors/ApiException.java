package com.zenrodor.java.c.e.errors;

/**
 * A collection of exceptions that are thrown from the api client.
 *
 */
public class ApiException extends Exception {

	public ApiException() {
	}

	public ApiException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
