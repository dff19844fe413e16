/*
 * ProgressEvent carrying only a local key file path, set in the constructor and read back through
 * its getter.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.ProgressEvent;

public class LocalKeyFileInfo extends ProgressEvent
{
    private String localKeyFilePath;
    
    public LocalKeyFileInfo(final String localKeyFilePath) {
        super();
        this.localKeyFilePath = localKeyFilePath;
    }
    
    public String getLocalKeyFilePath() {
        return this.localKeyFilePath;
    }
}
