/*
 * Sign-in failure reported by the server: the session token is no longer valid. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class InvalidTokenException extends ServerException {

    public InvalidTokenException() {
        super();
    }

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
