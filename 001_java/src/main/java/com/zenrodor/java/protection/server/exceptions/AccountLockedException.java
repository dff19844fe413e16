/*
 * Sign-in failure reported by the server: the account is locked. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class AccountLockedException extends ServerException {

    public AccountLockedException() {
        super();
    }

    public AccountLockedException(String message) {
        super(message);
    }

    public AccountLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
