/*
 * Sign-in failure reported by the server: the licence could not be verified. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class LicenseVerificationException extends ServerException {

    public LicenseVerificationException() {
        super();
    }

    public LicenseVerificationException(String message) {
        super(message);
    }

    public LicenseVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
