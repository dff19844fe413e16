/*
 * An AuthEvent that always reports RequireCredentials, whatever arguments it gets. It also carries
 * a local key file path and an exception, and either may be null.
 */
package com.zenrodor.java.c.h.status;

public class AuthResult extends AuthEvent {

    private String localKeyFilePath;
    private Exception exception;

    public AuthResult(String localKeyFilePath, Exception exception) {
        super(Status.RequireCredentials);
        this.localKeyFilePath = localKeyFilePath;
        this.exception = exception;
    }

    public String getLocalKeyFilePath() {
        return localKeyFilePath;
    }

    public Exception getException() {
        return exception;
    }

}
