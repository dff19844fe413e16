/*
 * Sign-in failure reported by the server: the account's email address is not confirmed yet. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class AccountNotVerifiedException extends ServerException {

    public AccountNotVerifiedException() {
        super();
    }

    public AccountNotVerifiedException(String message) {
        super(message);
    }

    public AccountNotVerifiedException(String message, Throwable cause) {
        super(message, cause);
    }
}
