/*
 * Sign-in failure reported by the server: the key file could not be read. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class KeyFileLoadException extends Exception {

    public KeyFileLoadException() {
        super();
    }

    public KeyFileLoadException(String message) {
        super(message);
    }

    public KeyFileLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
