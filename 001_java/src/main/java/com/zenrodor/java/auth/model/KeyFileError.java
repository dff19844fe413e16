/*
 * StateEvent naming the local key file path involved, without the causing exception that
 * KeyFileException carries.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.StateEvent;

public class KeyFileError extends StateEvent
{
    private String localKeyFilePath;
    
    public KeyFileError(final String localKeyFilePath) {
        super();
        this.localKeyFilePath = localKeyFilePath;
    }
    
    public String getLocalKeyFilePath() {
        return this.localKeyFilePath;
    }
}
