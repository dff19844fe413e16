/*
 * LogEntry that wraps an Exception and records the local key file path it concerns, so handlers
 * can report which file failed.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.LogEntry;

public class KeyFileException extends LogEntry
{
    private String localKeyFilePath;
    
    public KeyFileException(final String localKeyFilePath, final Exception ex) {
        super(ex);
        this.localKeyFilePath = localKeyFilePath;
    }
    
    public String getLocalKeyFilePath() {
        return this.localKeyFilePath;
    }
}
