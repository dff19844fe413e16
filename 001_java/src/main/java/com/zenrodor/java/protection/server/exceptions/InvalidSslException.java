/*
 * Sign-in failure reported by the server: the connection was closed because its certificate is not valid. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class InvalidSslException extends Exception {

    public InvalidSslException() {
        super();
    }

    public InvalidSslException(String message) {
        super(message);
    }

    public InvalidSslException(String message, Throwable cause) {
        super(message, cause);
    }
}
