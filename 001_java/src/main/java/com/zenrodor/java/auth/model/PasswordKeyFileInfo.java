/*
 * ProgressEvent carrying a password key and a local key file path. Both are set once in the
 * constructor and exposed only through getters, and null values are stored as given.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.ProgressEvent;

public class PasswordKeyFileInfo extends ProgressEvent
{
    private String passwordKey;
    private String localKeyFilePath;
    
    public PasswordKeyFileInfo(final String passwordKey, final String localKeyFilePath) {
        super();
        this.passwordKey = passwordKey;
        this.localKeyFilePath = localKeyFilePath;
    }
    
    public String getPasswordKey() {
        return this.passwordKey;
    }
    
    public String getLocalKeyFilePath() {
        return this.localKeyFilePath;
    }
}
