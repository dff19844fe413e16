/*
 * Handles OAuth2 for Box storage. It keeps an access token, a refresh token and an API revision,
 * which Jackson serializes, and adds the access token to requests as a Bearer header. login trades
 * the refresh token for a new pair at the token endpoint. If that fails or returns incomplete
 * tokens, it calls logout. logout resets the revision and publishes an authorize URL with a
 * callback that spots redirects carrying code or error and exchanges the code in the background.
 * Client id, secret and redirect URI are looked up for the stored revision, so it must be set
 * before any request.
 */
package com.zenrodor.java.box;

import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Box implementation of an {@link Authenticator}.
 **/
public class BoxAuthenticator extends Authenticator {

    /**
     * Fills in client id, then redirect URI, in that order, with no URL encoding by String.format.
     */
    private static final String AUTHORIZE_URL_FORMAT = "https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s";
    private static HttpUrl2 buildTokenUrl() {
        return HttpUrl2.create("https", "www.box.com").addPathSegments("api").addPathSegments("oauth2").addPathSegments("token");
    }

    /**
     * These are the lookup keys passed to ServiceFacade for the stored revision.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REDIRECT_URI = "redirect_uri";

    @JsonProperty("storageApiRevision")
    private Revision storageApiRevision;

    /**
     * Volatile because exchangeAuthorizationCode, started through runAsync, writes both tokens
     * without holding the lock that login and authorizeRequest take.
     */
    @JsonProperty("refreshToken")
    private volatile String refreshToken;
    @JsonProperty("accessToken")
    private volatile String accessToken;

    /**
     * Not serialized, so it is rebuilt lazily by getCloudService after deserialization.
     */
    @JsonIgnore
    private CloudOperator operator;

    /**
     * Both tokens stay null until a code exchange or refresh succeeds.
     */
    public BoxAuthenticator() {
        this.storageApiRevision = Revision.getCurrentRevision();
    }

    @Deprecated
    public void setStorageApiRevision(Revision newRevision) {
        this.storageApiRevision = newRevision;
    }

    /**
     * Used by Jackson to restore the revision and both tokens. The operator remains null until
     * first requested.
     */
    @JsonCreator
    private BoxAuthenticator(@JsonProperty("storageApiRevision") Revision storageApiRevision, @JsonProperty("refreshToken") String refreshToken, @JsonProperty("accessToken") String accessToken) {
        this.storageApiRevision = storageApiRevision;

        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    @Override
    public CloudOperator getCloudService() {
        if (this.operator == null) {
            this.operator = new BoxStorageOperator(this);
        }
        return this.operator;
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // Resetting to the current revision makes the authorize URL and the later code exchange
        // use the current client credentials.
        this.storageApiRevision = Revision.getCurrentRevision();

        final String url = String.format(AUTHORIZE_URL_FORMAT, getClientId(), getRedirectUri());
        // isAvailable filters candidate URLs. onSelected hands the chosen redirect to
        // handleRedirect through runAsync rather than on the caller's path.
        publishNamedEvent(StorageType.BOX, HostMapping.map(url), new ValidationCallback() {
            @Override
            public boolean isAvailable(String url) {
                return isAuthorizationResponse(url);
            }

            @Override
            public void onSelected(final String url) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        handleRedirect(url);
                    }
                });
            }
        });
    }

    @Override
    public synchronized void authorizeRequest(HttpRequest request) {
        // Before any token is set, the string concatenation yields "Bearer null".
        request.addHeader("Authorization", "Bearer " + this.accessToken);
    }

    @Override
    public synchronized void login(CancelToken cancelToken) {
        try {
            // Refresh-token grant. The client credentials are sent as form fields alongside the
            // stored refresh token.
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUrl());

            Map<String, String> mapping = new HashMap<>();
            mapping.put("grant_type", "refresh_token");
            mapping.put("refresh_token", this.refreshToken);
            mapping.put("client_id", getClientId());
            mapping.put("client_secret", getClientSecret());
            request.setAuthentication(new FormContent(mapping));

            // A new CancelToken is used, so the caller's cancelToken cannot cancel this request.
            ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
            TokenResponse tokenResponse = JsonMapper.JsonSerializer.read(response.getContentString(), TokenResponse.class);

            // Both tokens are replaced only together. If either is missing, nothing is stored and
            // interactive authorization starts instead.
            if (tokenResponse.getAccessToken() != null && tokenResponse.getRefreshToken() != null) {
                this.accessToken = tokenResponse.getAccessToken();
                this.refreshToken = tokenResponse.getRefreshToken();
                this.authCompletionListener.onReauthenticationSuccess();
            } else {
                logout(cancelToken);
            }
        } catch (Exception ex) {
            // Any failure, such as network, parsing or a null response body, also falls back to
            // interactive authorization rather than being reported.
            logout(cancelToken);
        }
    }

    /**
     * Either parameter counts, so error redirects are processed too. For example, "...?code=abc"
     * gives true and "...?state=x" gives false.
     */
    final boolean isAuthorizationResponse(String url) {
        Map<String, String> parameters = NetworkUtil.getUrlParameters(url);
        if (parameters.containsKey("code") || parameters.containsKey("error")) {
            return true;
        }
        return false;
    }

    /**
     * A URL with neither code nor error does nothing and notifies no listener. When both are
     * present, code wins.
     */
    final void handleRedirect(String url) {
        Map<String, String> parameters = NetworkUtil.getUrlParameters(url);
        if (parameters.containsKey("code")) {
            exchangeAuthorizationCode(parameters.get("code"));
        } else if (parameters.containsKey("error")) {
            this.authCompletionListener.onAuthenticationError((new InvalidInputException("error parameter found")));
        }
    }

    /**
     * Mirrors login with an authorization-code grant, but reports onAuthenticationSuccess.
     * Failures go to onAuthenticationError instead of restarting authorization.
     */
    private void exchangeAuthorizationCode(String authorizationCode) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUrl());

            Map<String, String> mapping = new HashMap<>();
            mapping.put("grant_type", "authorization_code");
            mapping.put("code", authorizationCode);
            mapping.put("client_id", getClientId());
            mapping.put("client_secret", getClientSecret());
            request.setAuthentication(new FormContent(mapping));

            ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
            TokenResponse tokenResponse = JsonMapper.JsonSerializer.read(response.getContentString(), TokenResponse.class);

            if (tokenResponse.getAccessToken() != null && tokenResponse.getRefreshToken() != null) {
                this.accessToken = tokenResponse.getAccessToken();
                this.refreshToken = tokenResponse.getRefreshToken();
                this.authCompletionListener.onAuthenticationSuccess();
            } else {
                this.authCompletionListener.onAuthenticationError((new InvalidInputException("refresh or access token is null")));
            }
        } catch (Exception ex) {
            this.authCompletionListener.onAuthenticationError(ex);
        }
    }

    /**
     * The cast expects ServiceFacade to store this value as a String for the revision.
     */
    private String getClientId() {
        return ServiceFacade.forRevision(this.storageApiRevision).get(CLIENT_ID);
    }

    private String getClientSecret() {
        return ServiceFacade.forRevision(this.storageApiRevision).get(CLIENT_SECRET);
    }

    private String getRedirectUri() {
        return ServiceFacade.forRevision(this.storageApiRevision).get(REDIRECT_URI);
    }

    @Override
    public String toString() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("storageType", StorageType.BOX.toString());
            map.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
            map.put("accessToken", Logger.obfuscate(this.accessToken));
            map.put("refreshToken", Logger.obfuscate(this.refreshToken));
            return JsonMapper.JsonSerializer.write(map);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
