/*
 * Sign-in failure: the new account could not be created. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.errors;

public class CreateAccountFailedException extends Exception {

    public CreateAccountFailedException() {
        super();
    }

    public CreateAccountFailedException(String message) {
        super(message);
    }

    public CreateAccountFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
