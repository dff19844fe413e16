/*
 * Carries password rules (a minimum length and whether strength is enforced) plus an optional
 * exception, and returns a passphrase or a cancel through its TokenCallback.
 */
package com.zenrodor.java.events;

import com.zenrodor.java.core.TokenCallback;

public class ProgressEvent implements Event2 {
	
	private int minPasswordLength;
	private boolean enforcePasswordStrength;
	private Exception exception;
	private TokenCallback listener;

    public ProgressEvent(int minPasswordLength, boolean enforcePasswordStrength, Exception exception, TokenCallback listener) {
    	this.minPasswordLength = minPasswordLength;
        this.enforcePasswordStrength = enforcePasswordStrength;
        this.exception = exception;
        this.listener = listener;
    }
    
    public int getMinPasswordLength() {
		return minPasswordLength;
	}
    
    public boolean isEnforcePasswordStrength() {
    	return this.enforcePasswordStrength;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Forwards the passphrase and cancelled flag unchanged to onResult; the listener must not be
     * null.
     */
    public void notifyListener(String passphrase, boolean cancelled) {
        this.listener.onResult(passphrase, cancelled);
    }
    
    /**
     * Equal to any other ProgressEvent, whatever its length, flag or exception.
     */
    @Override
    public boolean equals(Object obj) {
    	if (obj != null && obj instanceof ProgressEvent) {
    		return true;
    	}
    	
    	return false;
    }

}
