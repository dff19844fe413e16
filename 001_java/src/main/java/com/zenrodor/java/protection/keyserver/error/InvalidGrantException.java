/*
 * The key or password given for an account does not unlock it (the key server's "invalid_grant").
 * It is the wrong-credentials case, so the pre-session stage keeps the key file's password pane
 * open and marks the field instead of showing the error pane.
 */
package com.zenrodor.java.protection.keyserver.error;

import com.zenrodor.java.protection.server.exceptions.WrongCredentialsException;

public class InvalidGrantException extends WrongCredentialsException {

    public InvalidGrantException() {
        super();
    }

    public InvalidGrantException(String message) {
        super(message);
    }

    public InvalidGrantException(String message, Throwable cause) {
        super(message, cause);
    }
}
