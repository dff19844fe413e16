/*
 * Sign-in failure reported by the server: the account has expired. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class AccountExpiredException extends ServerException {

    public AccountExpiredException() {
        super();
    }

    public AccountExpiredException(String message) {
        super(message);
    }

    public AccountExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
