/*
 * A new password is shorter than the minimum length the account's policy sets (PasswordLengthMin).
 */
package com.zenrodor.java.protection.error;

public class PasswordTooShortException extends Exception {

    public PasswordTooShortException() {
        super();
    }
}
