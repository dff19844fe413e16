/*
 * Carries a login attempt's email, remember-login flag, local key file path, an optional exception
 * and a LoginCallback, all set only in the constructor; notifyListener reports the login outcome
 * back through that callback.
 */
package com.zenrodor.java.events;

import com.zenrodor.java.core.LoginCallback;

public class AuthEvent implements Event2 {

    private String email;
    private boolean rememberLogin;
    private String localKeyFilePath;
    private Exception exception;
    private LoginCallback listener;

    public AuthEvent(String email, boolean rememberLogin, String localKeyFilePath, Exception exception, LoginCallback listener) {
        this.email = email;
        this.rememberLogin = rememberLogin;
        this.localKeyFilePath = localKeyFilePath;
        this.exception = exception;
        this.listener = listener;
    }

    public String getEmail() {
        return email;
    }

    public boolean isRememberLogin() {
        return this.rememberLogin;
    }

    public String getLocalKeyFilePath() {
        return this.localKeyFilePath;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Passes its own arguments to onLogin, not the stored fields, so the caller decides the final
     * values; the listener must be non-null.
     */
    public void notifyListener(String email, String accessToken, boolean rememberLogin, String localKeyFilePath, boolean aborted) {
        this.listener.onLogin(email, accessToken, rememberLogin, localKeyFilePath, aborted);
    }

    /**
     * Equality is by type alone: any two AuthEvent objects compare equal, and null or another type
     * gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AuthEvent) {
            return true;
        }

        return false;
    }
}
