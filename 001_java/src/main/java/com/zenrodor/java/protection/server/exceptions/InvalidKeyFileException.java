/*
 * Sign-in failure reported by the server: the opened file is not a valid key file. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class InvalidKeyFileException extends Exception {

    public InvalidKeyFileException() {
        super();
    }

    public InvalidKeyFileException(String message) {
        super(message);
    }

    public InvalidKeyFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
