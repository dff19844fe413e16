/*
 * Contract for Key Server connection settings: tokens, client credentials, base URL, allowed
 * thumbprints and hosts, client state and an ETag response cache. The JsonDeserialize annotation
 * makes Jackson build a ServerSettingsImpl whenever this interface is the target type, and a
 * change listener can be registered to hear about updates.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.network.ApiResponse;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings for connecting to the Key Server
 *
 */
@JsonDeserialize(as = ServerSettingsImpl.class)
public interface ServerSettings {

    void setKeyServerSettingsChangedListener(ServerSettingsChangedListener listener);

    /**
     * The name core.ZenrodorSettings uses for setKeyServerSettingsChangedListener.
     */
    default void setChangedListener(ServerSettingsChangedListener listener) {
        setKeyServerSettingsChangedListener(listener);
    }

    String getLocalKeyFilePath();

    void setLocalKeyFilePath(String localKeyFilePath);

    String getRefreshToken();

    void setRefreshToken(String refreshToken);

    String getAccessToken();

    void setAccessToken(String accessToken);

    String getClientId();

    void setClientId(String clientId);

    String getClientSecret();

    void setClientSecret(String clientSecret);

    String getBaseUrl();

    void setBaseUrl(String baseUrl);

    String[] getAllowedThumbprints();

    void setAllowedThumbprints(String[] thumbprints);

    String[] getAllowedHosts();

    void setAllowedHosts(String[] hosts);

    String getClientState();

    void setClientState(String clientState);

    /**
     * Returns a ConcurrentHashMap keyed by string, so entries can be read and written from several
     * threads.
     */
    ConcurrentHashMap<String, ApiResponse> getEtagCacheEntries();

    void setEtagCacheEntries(ConcurrentHashMap<String, ApiResponse> etagCacheEntries);

    void clearEtagCacheEntries();

}
