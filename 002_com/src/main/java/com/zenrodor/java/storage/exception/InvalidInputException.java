package com.zenrodor.java.storage.exception;

/**
 * Signals invalid or missing values received during authentication
 */
public class InvalidInputException extends Exception {

    /**
     * Initializes a new instance of the {@link InvalidInputException}
     *
     * @param message The exception message
     */
    public InvalidInputException(String message) {
        super(message);
    }
}
