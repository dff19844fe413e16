/*
 * Carries the current password, whether password strength is enforced and an optional exception,
 * and returns a passphrase or a cancel through its TokenCallback.
 */
package com.zenrodor.java.events;

import com.zenrodor.java.core.TokenCallback;

public class TransferEvent implements Event2 {

    private boolean enforcePasswordStrength;
    private String currentPassword;
    private Exception exception;
    private TokenCallback listener;

    public TransferEvent(boolean enforcePasswordStrength, String currentPassword, Exception exception, TokenCallback listener) {
        this.enforcePasswordStrength = enforcePasswordStrength;
        this.currentPassword = currentPassword;
        this.exception = exception;
        this.listener = listener;
    }

    public boolean isEnforcePasswordStrength() {
        return this.enforcePasswordStrength;
    }

    public String getCurrentPassword() {
        return this.currentPassword;
    }

    public Exception getException() {
        return this.exception;
    }

    /**
     * Passes passphrase and cancelled unchanged to the TokenCallback's onResult; the listener must
     * be non-null.
     */
    public void notifyListener(String passphrase, boolean cancelled) {
        this.listener.onResult(passphrase, cancelled);
    }

    /**
     * Type-only equality: the password, flag and exception play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof TransferEvent) {
            return true;
        }

        return false;
    }

}
