/*
 * Checked exception for a failed OAuth exchange, carrying the HTTP status, error name, description
 * and optional extra fields. It extends Exception rather than ApiException, so handlers for
 * ApiException do not catch it, and since no message reaches the superclass, getMessage returns
 * null.
 */
package com.zenrodor.java.c.e.errors;

import com.zenrodor.java.network.http.HttpStatus;

import java.util.Map;

/**
 * An error occurred while performing OAuth.
 *
 */
public class OAuthErrorException extends Exception{
    private HttpStatus source;
    private String error;
    private String description;
    private Map<String, Object> additionalInformation;

    public OAuthErrorException(HttpStatus source, String error, String description){
        this.source = source;
        this.error = error;
        this.description = description;
    }

    /**
     * The three-argument form leaves additionalInformation null.
     */
    public OAuthErrorException(HttpStatus source, String error, String description, Map<String, Object> additionalInformation){
        this(source, error, description);
        this.additionalInformation = additionalInformation;
    }

    public HttpStatus getSource() {
        return source;
    }

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getAdditionalInformation() {
        return additionalInformation;
    }
}
