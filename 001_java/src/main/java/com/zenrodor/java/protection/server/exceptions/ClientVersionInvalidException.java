/*
 * Sign-in failure reported by the server: this client's version is no longer accepted. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class ClientVersionInvalidException extends ServerException {

    public ClientVersionInvalidException() {
        super();
    }

    public ClientVersionInvalidException(String message) {
        super(message);
    }

    public ClientVersionInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
