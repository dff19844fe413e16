/*
 * An error that the pre-session stage shows in place of its pane: the message for the user and
 * the exception behind it, if any (null for a notice such as the macOS folder hint). The stage
 * reads the exception to tell a wrong password on the key file, which keeps the select pane,
 * from the errors that get the error pane with its retry.
 */
package com.zenrodor.java.ui.presession;

public class Error {

    private final String message;
    private final Exception exception;

    public Error(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
