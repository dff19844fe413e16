/*
 * ProgressEvent with the same two fields as PasswordKeyFileInfo but a distinct type, so code that
 * checks the event type handles the two differently.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.ProgressEvent;

public class PasswordKeyFileRecord extends ProgressEvent
{
    private String passwordKey;
    private String localKeyFilePath;
    
    public PasswordKeyFileRecord(final String passwordKey, final String localKeyFilePath) {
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
