/*
 * Jackson binding that reads only the session_id key.
 */
package com.zenrodor.java.storage.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SessionIdResult {
    @JsonProperty("session_id")
    private String sessionId;

    public String getSessionId() {
        return this.sessionId;
    }
}
