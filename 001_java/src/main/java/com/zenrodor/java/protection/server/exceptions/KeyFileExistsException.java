/*
 * Sign-in failure reported by the server: a key file already exists at the chosen location. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class KeyFileExistsException extends Exception {

    public KeyFileExistsException() {
        super();
    }

    public KeyFileExistsException(String message) {
        super(message);
    }

    public KeyFileExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
