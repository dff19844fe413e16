/*
 * Sign-in failure reported by the server: the account has expired. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class AccountExpiredException extends Exception {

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
