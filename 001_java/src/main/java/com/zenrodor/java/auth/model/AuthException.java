/*
 * Auth failure type built on LogEntry that wraps an Exception, with or without an ErrorReason;
 * both constructors only pass their arguments up.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.ErrorReason;
import com.zenrodor.java.event.LogEntry;

public class AuthException extends LogEntry
{
    public AuthException(final Exception ex) {
        super(ex);
    }
    
    public AuthException(final Exception ex, final ErrorReason errorReason) {
        super(ex, errorReason);
    }
}
