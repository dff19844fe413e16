/*
 * Sign-in failure reported by the server: the user name, password or key did not match. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class WrongCredentialsException extends Exception {

    public WrongCredentialsException() {
        super();
    }

    public WrongCredentialsException(String message) {
        super(message);
    }

    public WrongCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
