/*
 * Sign-in failure reported by the server: no more users can be created for the account. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class UserLimitException extends ServerException {

    public UserLimitException() {
        super();
    }

    public UserLimitException(String message) {
        super(message);
    }

    public UserLimitException(String message, Throwable cause) {
        super(message, cause);
    }
}
