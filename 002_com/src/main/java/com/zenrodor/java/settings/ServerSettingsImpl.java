/*
 * Mutable Key Server settings that Jackson can read and write. Only localKeyFilePath,
 * refreshToken, accessToken, clientState and the ETag cache go to JSON; the client id, secret,
 * base URL, thumbprints and hosts are JsonIgnore fields that code must set after loading. Each
 * setter stores its value, then calls notifyKeyServerSettingsChanged, which reaches the single
 * registered listener if there is one. Both constructors leave the ETag map non-null, and the
 * three cache methods synchronize on this instance.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.ApiResponse;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings for connecting to the Key Server
 *
 */
public class ServerSettingsImpl implements ServerSettings {

    @JsonProperty("localKeyFilePath")
    private String localKeyFilePath;

    @JsonProperty("refreshToken")
    private String refreshToken;

    @JsonProperty("accessToken")
    private String accessToken;

    /**
     * Kept out of JSON: after deserialization this and the next four fields stay null until set in
     * code.
     */
    @JsonIgnore
    private String clientId;

    @JsonIgnore
    private String clientSecret;

    @JsonIgnore
    private String baseUrl;

    @JsonIgnore
    private String[] allowedThumbprints;

    @JsonIgnore
    private String[] allowedHosts;

    @JsonProperty("clientState")
    private String clientState;

    /**
     * Persisted in full, unlike toString, which shows only the entry count.
     */
    @JsonProperty("etagCacheEntries")
    @JsonDeserialize(using = EtagCacheEntriesDeserializer.class)
    private ConcurrentHashMap<String, ApiResponse> etagCacheEntries;

    /**
     * Holds at most one listener; each setKeyServerSettingsChangedListener call replaces the
     * previous one.
     */
    @JsonIgnore
    ServerSettingsChangedListener keyServerSettingsChangedListener;

    /**
     * Starts with an empty cache and every other field null, so clearEtagCacheEntries and toString
     * work on a new instance.
     */
    public ServerSettingsImpl() {
        etagCacheEntries = new ConcurrentHashMap<>();
    }

    /**
     * Jackson calls this private creator with the five persisted properties; a property missing
     * from the JSON arrives as null.
     */
    @JsonCreator
    private ServerSettingsImpl(@JsonProperty("localKeyFilePath") String localKeyFilePath,
                               @JsonProperty("refreshToken") String refreshToken,
                               @JsonProperty("accessToken") String accessToken,
                               @JsonProperty("clientState") String clientState,
                               @JsonProperty("etagCacheEntries")
                               @JsonDeserialize(using = EtagCacheEntriesDeserializer.class) HashMap<String, ApiResponse> etagCacheEntriesMap
    ) {
        this.localKeyFilePath = localKeyFilePath;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.clientState = clientState;

        // Copy the deserialized HashMap into a ConcurrentHashMap; a missing map becomes an empty one.
        this.etagCacheEntries = etagCacheEntriesMap != null ? new ConcurrentHashMap<>(etagCacheEntriesMap) : new ConcurrentHashMap<>();

    }

    @Override
    public void setKeyServerSettingsChangedListener(ServerSettingsChangedListener listener) {
        keyServerSettingsChangedListener = listener;
    }

    /**
     * No-op without a listener; runs on the caller's thread after the field is already updated, so
     * the listener reads the new value.
     */
    private void notifyKeyServerSettingsChanged() {
        if (keyServerSettingsChangedListener != null) {
            keyServerSettingsChangedListener.onServerSettingsChanged();
        }
    }

    @Override
    public String getLocalKeyFilePath() {
        return localKeyFilePath;
    }

    /**
     * Notifies even when the new value equals the old one, since no change check is made.
     */
    @Override
    public void setLocalKeyFilePath(String localKeyFilePath) {
        this.localKeyFilePath = localKeyFilePath;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String[] getAllowedThumbprints() {
        return allowedThumbprints;
    }

    @Override
    public void setAllowedThumbprints(String[] allowedThumbprints) {
        this.allowedThumbprints = allowedThumbprints;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String[] getAllowedHosts() {
        return allowedHosts;
    }

    @Override
    public void setAllowedHosts(String[] allowedHosts) {
        this.allowedHosts = allowedHosts;
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String getClientState() {
        return clientState;
    }

    @Override
    public void setClientState(String clientState) {
        this.clientState = clientState;
        notifyKeyServerSettingsChanged();
    }

    /**
     * Returns the live map, not a copy: entries put through it change these settings without
     * notifying the listener.
     */
    @Override
    public synchronized ConcurrentHashMap<String, ApiResponse> getEtagCacheEntries() {
        return etagCacheEntries;
    }

    /**
     * Replaces the map reference; the argument should be non-null, because clearEtagCacheEntries
     * and toString dereference the field.
     */
    @Override
    public synchronized void setEtagCacheEntries(ConcurrentHashMap<String, ApiResponse> etagCacheEntries) {
        this.etagCacheEntries = etagCacheEntries;
        notifyKeyServerSettingsChanged();
    }

    /**
     * Empties the current map in place, so a reference taken earlier from getEtagCacheEntries sees
     * the clear; the listener runs while the lock on this instance is held.
     */
    @Override
    public synchronized void clearEtagCacheEntries() {
        this.etagCacheEntries.clear();
        notifyKeyServerSettingsChanged();
    }

    @Override
    public String toString() {
        Map<String, Object> copy = new HashMap<>();
        copy.put("localKeyFilePath", localKeyFilePath);
        copy.put("refreshToken", Logger.obfuscate(refreshToken));
        copy.put("accessToken", Logger.obfuscate(accessToken));
        copy.put("clientId", clientId);
        copy.put("clientSecret", Logger.obfuscate(clientSecret));
        copy.put("allowedThumbprints", allowedThumbprints);
        copy.put("allowedHosts", allowedHosts);
        copy.put("etagCacheEntries", etagCacheEntries.size());
        try {
            return Parsers.json.serialize(copy);
        } catch (ParserException e) {
            return super.toString();
        }
    }
}
