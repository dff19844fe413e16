/*
 * Builds a Session backed either by a local key file or by the remote key server API, depending on
 * whether the login settings carry a local key file path. For remote sessions it attaches
 * listeners to the AuthSession so that new tokens, the ETag cache and the client state are written
 * back into the caller's ServerSettings object. Guest sessions either create a new local key file
 * or open an anonymous remote session. closeSession acts only on remote sessions.
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.core.DeviceInfo;
import com.zenrodor.java.core.LoginSettings;
import com.zenrodor.java.c.e.cache.AuthSession;
import com.zenrodor.java.c.e.cache.ClientStateListener;
import com.zenrodor.java.c.e.cache.SessionListener;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.settings.ServerSettings;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.network.ApiResponse;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultSessionFactory implements SessionFactory {
    /**
     * Supplies the device name and hardware id sent with every initialize call.
     */
    private DeviceInfo deviceInfo;
    /**
     * Used only to derive the login password for a remote session.
     */
    private CryptoProvider cryptoProvider;

    public DefaultSessionFactory(DeviceInfo deviceInfo, CryptoProvider cryptoProvider) {
        this.deviceInfo = deviceInfo;
        this.cryptoProvider = cryptoProvider;
    }

    @Override
    public Session createSession(LoginSettings settings, ServerSettings serverSettings, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException {
        Session session;
        RemoteKeyServer remoteKeyServer;
        AuthSession authSession;

        // Copied on both branches, so a null local path also clears any path stored in the server
        // settings.
        serverSettings.setLocalKeyFilePath(settings.getLocalKeyFilePath());

        if (settings.getLocalKeyFilePath() != null) {
            LocalKeyServer localKeyServer = new LocalKeyServer(settings.getLocalKeyFilePath());

            // The key file is read first; initialize then runs against the loaded data, with an
            // empty password.
            localKeyServer.load();

            localKeyServer.initialize(settings.getEmail(), "", this.deviceInfo.getDeviceName(), this.deviceInfo.getHardwareId(), cancellationToken);
            session = localKeyServer;
            // A local session uses no remote credentials, so tokens and client state saved from an
            // earlier remote login are cleared.
            serverSettings.setAccessToken(null);
            serverSettings.setRefreshToken(null);
            serverSettings.setClientState(null);
        } else { // login via api
            // The session starts from the tokens, client state and ETag cache saved in
            // serverSettings, plus the default locale's language code, for example "en".
            authSession = new AuthSession(serverSettings.getRefreshToken(), serverSettings.getAccessToken(), serverSettings.getClientId(),
                    serverSettings.getClientSecret(), serverSettings.getBaseUrl(), serverSettings.getAllowedThumbprints(), serverSettings.getAllowedHosts(),
                    serverSettings.getClientState(), serverSettings.getEtagCacheEntries(), Locale.getDefault().getLanguage());

            // Without this listener, refreshed tokens and cache entries would stay only in memory
            // and would not reach serverSettings.
            authSession.setListener(new SessionListener() {
                @Override
                public void onUserLogin(String id) {
                }

                @Override
                public void onTokensChanged(String accessToken, String refreshToken) {
                    serverSettings.setAccessToken(accessToken);
                    serverSettings.setRefreshToken(refreshToken);
                }

                @Override
                public void onEntriesUpdated(ConcurrentHashMap<String, ApiResponse> entries) {
                    serverSettings.setEtagCacheEntries(entries);
                }
            });

            // The client state is stored separately so a later createSession can pass it back into
            // the AuthSession constructor.
            authSession.getServerClient().setClientStateListener(new ClientStateListener() {
                @Override
                public void onClientStateChanged(String state) {
                    serverSettings.setClientState(state);
                }
            });

            remoteKeyServer = new RemoteKeyServer(authSession);

            // A saved refresh token means the session can resume without a password, so initialize
            // is skipped. Only a fresh login derives the password from the settings' access token
            // and email.
            if (serverSettings.getRefreshToken() == null){
                String password = cryptoProvider.derivePassword(settings.getAccessToken(), settings.getEmail());
                remoteKeyServer.initialize(settings.getEmail(), password, this.deviceInfo.getDeviceName(), this.deviceInfo.getHardwareId(), cancellationToken);
            }

            session = remoteKeyServer;
        }

        return session;
    }

    /**
     * With a path, create is called rather than load, which starts a new key file. Without a path,
     * the remote session starts with no tokens, no client state and an empty cache. No listeners
     * are attached, so nothing is written back into serverSettings.
     */
    @Override
    public Session createGuestSession(String localKeyFilePath, ServerSettings serverSettings, CancellationToken cancellationToken) throws ApiException, CancelledException {
        if (localKeyFilePath != null) {
            LocalKeyServer localKeyServer = new LocalKeyServer(localKeyFilePath);
            localKeyServer.create();

            return localKeyServer;
        }

        AuthSession authSession = new AuthSession(null, null, serverSettings.getClientId(), serverSettings.getClientSecret(),
                serverSettings.getBaseUrl(), serverSettings.getAllowedThumbprints(), serverSettings.getAllowedHosts(), null,
                new ConcurrentHashMap<String, ApiResponse>(), Locale.getDefault().getLanguage());

        RemoteKeyServer remoteKeyServer = new RemoteKeyServer(authSession);
        remoteKeyServer.refresh(cancellationToken);

        return remoteKeyServer;
    }

    @Override
    public void closeSession(Session session, CancellationToken cancellationToken) throws ApiException, CancelledException {
        // A local session needs no logout, so closing one does nothing.
        if (session instanceof RemoteKeyServer) {
            ((RemoteKeyServer) session).logout(cancellationToken);
        }
    }
}
