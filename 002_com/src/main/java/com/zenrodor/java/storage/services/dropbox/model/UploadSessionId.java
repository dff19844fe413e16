package com.zenrodor.java.storage.services.dropbox.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * model representing the session id of an upload session
 */
public class UploadSessionId {

    /**
     * the session id
     */
    @JsonProperty("session_id")
    private String sessionId;

    /**
     * returns the session id
     * 
     * @return The session id
     */
    public String getSessionId() {
        return sessionId;
    }
}
