/*
 * Sign-in failure reported by the server: this program version is no longer accepted. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class BcVersionInvalidException extends Exception {

    public BcVersionInvalidException() {
        super();
    }

    public BcVersionInvalidException(String message) {
        super(message);
    }

    public BcVersionInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
