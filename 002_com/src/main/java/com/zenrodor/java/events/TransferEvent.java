package com.zenrodor.java.events;

import com.zenrodor.java.core.TokenCallback;

public class TransferEvent implements Event2 {

    private boolean success;
    private String message;
    private Exception exception;
    private TokenCallback listener;

    public TransferEvent(boolean success, String message, Exception exception, TokenCallback listener) {
        this.success = success;
        this.message = message;
        this.exception = exception;
        this.listener = listener;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public Exception getException() {
        return this.exception;
    }

    public void notifyListener(String message, boolean success) {
        this.listener.onResult(message, success);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof TransferEvent) {
            return true;
        }

        return false;
    }

}
