/*
 * Sign-in failure: a policy forbids remembering the password. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.errors;

public class PasswordRememberForbiddenException extends Exception {

    public PasswordRememberForbiddenException() {
        super();
    }

    public PasswordRememberForbiddenException(String message) {
        super(message);
    }

    public PasswordRememberForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
