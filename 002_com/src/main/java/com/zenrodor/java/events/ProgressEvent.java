package com.zenrodor.java.events;

import com.zenrodor.java.core.TokenCallback;

public class ProgressEvent implements Event2 {
	
	private int progress;
	private boolean success;
	private Exception exception;
	private TokenCallback listener;

    public ProgressEvent(int progress, boolean success, Exception exception, TokenCallback listener) {
    	this.progress = progress;
        this.success = success;
        this.exception = exception;
        this.listener = listener;
    }
    
    public int getProgress() {
		return progress;
	}
    
    public boolean isSuccess() {
    	return this.success;
    }

    public Exception getException() {
        return exception;
    }

    public void notifyListener(String token, boolean connection) {
        this.listener.onResult(token, connection);
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (obj != null && obj instanceof ProgressEvent) {
    		return true;
    	}
    	
    	return false;
    }

}
