/*
 * Holds the key-server session data that is written to and read from JSON: key file path, tokens,
 * client state and a map of cached entries keyed by string. It also holds connection settings that
 * stay in memory only, because they are marked to be ignored. Every public setter stores its value
 * and then calls the registered SettingsStore, so the owner can react to the change. copyFrom,
 * clearSessionState, clearCredentials and reset change fields silently and leave that call to the
 * caller. The cache map is a ConcurrentHashMap, and its getter, setter and clear step are
 * synchronized on this instance.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.cache.CacheEntry;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyServerSettings {

    @JsonProperty("localKeyFilePath")
    private String localKeyFilePath;
    @JsonProperty("refreshToken")
    private String refreshToken;
    @JsonProperty("accessToken")
    private String accessToken;

    @JsonProperty("clientState")
    private String clientState;

    /**
     * Read through EtagCacheDeserializer; the creator below copies the result into a
     * ConcurrentHashMap, so this field is non-null after either constructor.
     */
    @JsonProperty("etagCacheEntries")
    @JsonDeserialize(using = EtagCacheDeserializer.class)
    private ConcurrentHashMap<String, CacheEntry> etagCacheEntries;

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

    @JsonIgnore
    private SettingsStore settingsChangedListener;

    /**
     * Starts with an empty cache map so toString and clearEtagCacheEntries can dereference it
     * without a null check.
     */
    public KeyServerSettings() {
        etagCacheEntries = new ConcurrentHashMap<>();
    }

    /**
     * Used by Jackson when restoring from JSON. A missing or null etagCacheEntries property yields
     * an empty map, and the ignored fields such as clientId and baseUrl stay null until set.
     */
    @JsonCreator
    private KeyServerSettings(@JsonProperty("localKeyFilePath") String localKeyFilePath,
                              @JsonProperty("refreshToken") String refreshToken,
                              @JsonProperty("accessToken") String accessToken,
                              @JsonProperty("clientState") String clientState,
                              @JsonProperty("etagCacheEntries") @JsonDeserialize(using = EtagCacheDeserializer.class) HashMap<String, CacheEntry> etagCacheEntries) {
        this.localKeyFilePath = localKeyFilePath;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.clientState = clientState;
        this.etagCacheEntries = etagCacheEntries != null ? new ConcurrentHashMap<>(etagCacheEntries) : new ConcurrentHashMap<>();
    }

    /**
     * Copies only the persisted fields and leaves the ignored connection fields and the listener
     * as they are. The cache map is shared by reference, so entries added through either object
     * show up in both.
     */
    public void copyFrom(KeyServerSettings other) {
        localKeyFilePath = other.localKeyFilePath;
        refreshToken = other.refreshToken;
        accessToken = other.accessToken;
        clientState = other.clientState;
        etagCacheEntries = other.etagCacheEntries;
    }

    /**
     * Drops the access token and client state but keeps the refresh token and key file path; the
     * listener is not called.
     */
    public void clearSessionState() {
        accessToken = null;
        clientState = null;
    }

    /**
     * Has the same effect as reset; neither one calls the listener.
     */
    public void clearCredentials() {
        localKeyFilePath = null;
        refreshToken = null;
        accessToken = null;
        clientState = null;
        clearEtagCacheEntries();
    }

    public void reset() {
        localKeyFilePath = null;
        refreshToken = null;
        accessToken = null;
        clientState = null;
        clearEtagCacheEntries();
    }

    public void setSettingsChangedListener(SettingsStore settingsChangedListener) {
        this.settingsChangedListener = settingsChangedListener;
    }

    /**
     * The listener is optional; with none registered, setters only store the value.
     */
    private void notifyChanged() {
        if (this.settingsChangedListener != null) {
            this.settingsChangedListener.onSettingsChanged();
        }
    }

    public String getLocalKeyFilePath() {
        return localKeyFilePath;
    }

    public void setLocalKeyFilePath(String localKeyFilePath) {
        this.localKeyFilePath = localKeyFilePath;
        notifyChanged();
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        notifyChanged();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        notifyChanged();
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * clientId is not written to JSON, yet the listener is still told of the change.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
        notifyChanged();
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        notifyChanged();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        notifyChanged();
    }

    public String[] getAllowedThumbprints() {
        return allowedThumbprints;
    }

    public void setAllowedThumbprints(String[] allowedThumbprints) {
        this.allowedThumbprints = allowedThumbprints;
        notifyChanged();
    }

    public String[] getAllowedHosts() {
        return allowedHosts;
    }

    public void setAllowedHosts(String[] allowedHosts) {
        this.allowedHosts = allowedHosts;
        notifyChanged();
    }

    public String getClientState() {
        return clientState;
    }

    public void setClientState(String clientState) {
        this.clientState = clientState;
        notifyChanged();
    }

    /**
     * Returns the live map, not a copy, so entries callers add appear in later serialization of
     * these settings.
     */
    public synchronized ConcurrentHashMap<String, CacheEntry> getEtagCacheEntries() {
        return etagCacheEntries;
    }

    public synchronized void setEtagCacheEntries(ConcurrentHashMap<String, CacheEntry> etagCacheEntries) {
        this.etagCacheEntries = etagCacheEntries;
        notifyChanged();
    }

    /**
     * Clears the current map before replacing it, so any other holder of the old reference also
     * sees it empty, such as an object that shared it via copyFrom.
     */
    private synchronized void clearEtagCacheEntries() {
        etagCacheEntries.clear();
        etagCacheEntries = new ConcurrentHashMap<>();
    }

    @Override
    public String toString() {
        // Tokens and the client secret pass through Logger before being added, and the cache
        // contributes only its entry count; clientState and baseUrl are left out.
        Map<String, Object> values = new HashMap<>();
        values.put("localKeyFilePath", localKeyFilePath);
        values.put("refreshToken", Logger.obfuscate(refreshToken));
        values.put("accessToken", Logger.obfuscate(accessToken));
        values.put("clientId", clientId);
        values.put("clientSecret", Logger.obfuscate(clientSecret));
        values.put("allowedThumbprints", allowedThumbprints);
        values.put("allowedHosts", allowedHosts);
        values.put("etagCacheEntries", etagCacheEntries.size());

        try {
            return JsonMapper.INSTANCE.serialize(values);
        } catch (JsonException ex) {
        }

        // Reached only when serialization throws JsonException; returns Object's default identity
        // string.
        return super.toString();
    }

    // Names ZenrodorSettings uses: attach registers the store, resetSession clears the session
    // state and resetUser the credentials.

    public void attach(SettingsStore settingsStore) {
        setSettingsChangedListener(settingsStore);
    }

    public void resetSession() {
        clearSessionState();
    }

    public void resetUser() {
        clearCredentials();
    }
}
