/*
 * Exception type for input that fails a check, carrying only a message that describes the problem.
 */
package com.zenrodor.java.api.errors;

/**
 * This encapsules an exception that is caused by invalid input.
 */
public class InvalidInputException extends Exception
{
	/**
	 * Creates a new InvalidInputException with a message describing the error.
	 *
	 * @param message error message which describes the error.
	 */
	public InvalidInputException(String message) {
		super(message);
	}
}
