/*
 * Signing out at the key server (revoking the tokens) failed. SessionStateHolder logs it and
 * resets the session anyway.
 */
package com.zenrodor.java.protection.keyserver.error;

import com.zenrodor.java.c.e.errors.ServerException;

public class LogoutException extends ServerException {

    public LogoutException() {
        super();
    }
}
