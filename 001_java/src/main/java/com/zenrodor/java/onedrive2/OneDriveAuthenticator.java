/*
 * Manages OneDrive OAuth tokens for one account and hands it to a lazily created
 * OneDriveStorageOperator. Interactive sign-in starts in logout, which publishes the consent URL.
 * The host passes redirect URLs back through the ValidationCallback, and handleAuthCallback
 * exchanges the code for tokens and then calls fetchDriveId. login refreshes with the stored
 * refresh token and falls back to interactive sign-in whenever that fails. Client id, secret and
 * redirect URI are looked up per storageApiRevision, which is saved to JSON with the tokens.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.auth.callback.AuthCallback;
import com.zenrodor.java.cloud.callback.AuthenticationListener;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.storage.services.dropbox.DropboxProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class OneDriveAuthenticator extends OneDriveAccountBase implements com.zenrodor.java.cloud.provider.Authenticator {
    /**
     * These names are both keys into the ServiceFacade key map and form field names in token
     * requests, so one spelling serves both uses.
     */
    public final static String CLIENT_ID = "client_id";

    public final static String CLIENT_SECRET = "client_secret";

    public final static String REDIRECT_URI = "redirect_uri";

    private final static String SCOPE = "wl.offline_access wl.signin onedrive.readwrite";

    private final static String baseUrl = "https://api.onedrive.com/v1.0";

    /**
     * The placeholders are filled in order with client id, redirect URI and scope; prompt=consent
     * is part of the fixed query.
     */
    private final static String AUTHORIZE_URL_FORMAT = "https://login.live.com/oauth20_authorize.srf?response_type=code&client_id=%s&redirect_uri=%s&scope=%s&prompt=consent";

    private static HttpUrl2 getTokenUrl() {
        return HttpUrl2.create("https", "login.live.com").addPathSegments("oauth20_token.srf");
    }

    /**
     * Selects which key set ServiceFacade returns for client id, secret and redirect URI; it is
     * written to and read from JSON together with the tokens.
     */
    @JsonProperty("storageApiRevision")
    private Revision storageApiRevision;

    public OneDriveAuthenticator() {
        storageApiRevision = Revision.getCurrentRevision();
    }

    @JsonCreator
    private OneDriveAuthenticator(
        @JsonProperty("storageApiRevision") Revision storageApiRevision,
        @JsonProperty("driveId") String driveId,
        @JsonProperty("refreshToken") String refreshToken,
        @JsonProperty("accessToken") String accessToken) {
        // Keeps the saved revision rather than the current one, so a later refresh sends the
        // client credentials saved alongside the refresh token.
        super(driveId, refreshToken, accessToken);
        this.storageApiRevision = storageApiRevision;
    }

    @Deprecated
    public void setStorageApiRevision(Revision storageApiRevision) {
        this.storageApiRevision = storageApiRevision;
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.ONEDRIVE;
    }

    @Override
    public CloudOperator getCloudService() {
        // Created on first use and reused afterwards, so every caller gets the same operator.
        if (operator == null) {
            operator = new OneDriveStorageOperator(this, baseUrl);
        }

        return operator;
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // Resetting to the current revision means a fresh sign-in always uses the newest keys, and
        // that revision is then saved with the new tokens.
        storageApiRevision = Revision.getCurrentRevision();
        final String authorizeUrl = String.format(AUTHORIZE_URL_FORMAT, getClientId(), getRedirectUri(), SCOPE);

        // The host tests each URL it sees: only URLs with a code or error query parameter are
        // accepted, and an accepted URL is handled on another thread.
        publishNamedEvent(getStorageType(), HostMapping.map(authorizeUrl), new ValidationCallback() {
            @Override
            public boolean isAvailable(String url) {
                return isAuthCallback(url);
            }

            @Override
            public void onSelected(String url) {
                runAsync(() -> handleAuthCallback(url));
            }
        });
    }

    /**
     * synchronized stops two refreshes from writing accessToken and refreshToken at the same time.
     * The passed token only reaches logout; the request runs under a new CancelToken, and await
     * blocks until the response arrives.
     */
    @Override
    public synchronized void login(CancelToken cancelToken) {
        try {
            final HttpRequest request = new HttpRequest(HttpMethod.POST, getTokenUrl());
            final HashMap<String, String> fields = new HashMap<>();
            fields.put(CLIENT_ID, getClientId());
            fields.put(CLIENT_SECRET, getClientSecret());
            fields.put("refresh_token", refreshToken);
            fields.put("grant_type", "refresh_token");
            request.setAuthentication(new FormContent(fields));

            final ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
            final TokenResponse tokenResponse = JsonMapper.DEFAULT.read(response.getContentString(), TokenResponse.class);
            // Both fields are overwritten before the check, so a response missing either token
            // leaves null in that field when interactive sign-in starts.
            accessToken = tokenResponse.getAccessToken();
            refreshToken = tokenResponse.getRefreshToken();

            if (accessToken == null || refreshToken == null) {
                logout(cancelToken);
            } else {
                authCompletionListener.onAuthenticationSuccess();
            }
        } catch (Exception e) {
            // Any failure, whether from the network, from parsing or from a rejected refresh
            // token, starts interactive sign-in instead of reporting an error.
            logout(cancelToken);
        }
    }

    /**
     * Example: a redirect ending in ?code=abc returns true, and so does ?error=access_denied; a
     * URL with neither parameter returns false.
     */
    final boolean isAuthCallback(String url) {
        final Map<String, String> queryParameters = NetworkUtil.getUrlParameters(url);

        return queryParameters.containsKey("code") || queryParameters.containsKey("error");
    }

    final void handleAuthCallback(String url) {
        final Map<String, String> queryParameters = NetworkUtil.getUrlParameters(url);

        // A code wins when both parameters are present; a URL with neither does nothing and calls
        // no listener.
        if (queryParameters.containsKey("code")) {
            exchangeCodeForTokens(queryParameters.get("code"));
        } else if (queryParameters.containsKey("error")) {
            authCompletionListener.onAuthenticationError(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * Unlike login, failures here go to authCompletionListener instead of restarting sign-in; on
     * success fetchDriveId continues with the OneDrive API base URL.
     */
    private void exchangeCodeForTokens(String code) {
        try {
            final HttpRequest request = new HttpRequest(HttpMethod.POST, getTokenUrl());
            final HashMap<String, String> fields = new HashMap<>();
            fields.put("code", code);
            fields.put(CLIENT_ID, getClientId());
            fields.put(CLIENT_SECRET, getClientSecret());
            fields.put(REDIRECT_URI, getRedirectUri());
            fields.put("grant_type", "authorization_code");
            request.setAuthentication(new FormContent(fields));

            final ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
            final TokenResponse tokenResponse = JsonMapper.DEFAULT.read(response.getContentString(), TokenResponse.class);
            accessToken = tokenResponse.getAccessToken();
            refreshToken = tokenResponse.getRefreshToken();

            if (accessToken == null || refreshToken == null) {
                authCompletionListener.onAuthenticationError(new InvalidInputException("refresh or access token is null"));
            } else {
                fetchDriveId(baseUrl);
            }
        } catch (Exception e) {
            authCompletionListener.onAuthenticationError(e);
        }
    }

    /**
     * Each getter reads the key map again for the current storageApiRevision, so changing the
     * revision changes the credentials on the next request.
     */
    private String getClientId() {
        return ServiceFacade.getOneDriveKeys(storageApiRevision).get(CLIENT_ID);
    }

    private String getClientSecret() {
        return ServiceFacade.getOneDriveKeys(storageApiRevision).get(CLIENT_SECRET);
    }

    private String getRedirectUri() {
        return ServiceFacade.getOneDriveKeys(storageApiRevision).get(REDIRECT_URI);
    }

    @Override
    public String toString() {
        // Writes storage type, revision id and both tokens as JSON, with each token passed through
        // Logger first; if serialization fails, the superclass text is returned.
        try {
            final Map<String, String> values = new HashMap<>();
            values.put("storageType", getStorageType().toString());
            values.put("storageApiRevision", String.valueOf(storageApiRevision.asId()));
            values.put("accessToken", Logger.obfuscate(accessToken));
            values.put("refreshToken", Logger.obfuscate(refreshToken));

            return JsonMapper.DEFAULT.toJson(values);
        } catch (JsonException e) {
            return super.toString();
        }
    }

    /*
     * 002's locations take this storage as their authenticator (cloud.provider.Authenticator):
     * the 002 listener hears of the sign-in through the completion listener, and the storage's
     * operator serves as the location's provider.
     */

    @Override
    public void setListener(final AuthenticationListener listener) {
        this.setAuthCompletionListener(new AuthCallback() {
            @Override
            public void onAuthenticationSuccess() {
                listener.onAuthenticationSuccess();
            }

            @Override
            public void onAuthenticationFailure() {
                listener.onError(new InvalidInputException("authentication failed"));
            }

            @Override
            public void onAuthenticationCancel() {
                listener.onCancelled();
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }

            @Override
            public void onRefreshSuccess() {
                listener.onRefreshed();
            }
        });
    }

    /** Signs in with the stored refresh token, or else through the authorization page. */
    @Override
    public void initialize(CancellationToken cancellationToken) {
        this.login(new CancelToken());
    }

    @JsonIgnore
    @Override
    public CloudProvider getProvider() {
        return new DropboxProvider(this, (StorageOperator) this.getCloudService());
    }
}
