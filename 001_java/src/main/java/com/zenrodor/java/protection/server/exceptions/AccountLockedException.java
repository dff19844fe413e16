/*
 * Sign-in failure reported by the server: the account is locked. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class AccountLockedException extends Exception {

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
