package com.zenrodor.java.events;

import com.zenrodor.java.core.LoginCallback;

public class AuthEvent implements Event2 {

    private String email;
    private boolean success;
    private String message;
    private Exception exception;
    private LoginCallback listener;

    public AuthEvent(String email, boolean success, String message, Exception exception, LoginCallback listener) {
        this.email = email;
        this.success = success;
        this.message = message;
        this.exception = exception;
        this.listener = listener;
    }

    public String getEmail() {
        return email;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public Exception getException() {
        return exception;
    }

    public void notifyListener(String email, String message, boolean success, String exception, boolean boolExc) {
        this.listener.onLogin(email, message, success, exception, boolExc);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AuthEvent) {
            return true;
        }

        return false;
    }
}
