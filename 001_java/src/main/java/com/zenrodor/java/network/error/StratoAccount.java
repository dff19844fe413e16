/*
 * Runs the OAuth2 authorization-code flow against HiDrive and keeps the resulting tokens and home
 * folder id. logout publishes an authorize URL with a ValidationCallback. When a matching redirect
 * is picked, handleRedirect runs through runAsync, trades the code for tokens in
 * requestAccessToken, then fetches the root id in loadRootId, which reports success. login instead
 * trades the stored refresh token and falls back to logout on any failure. Tokens and root id are
 * serialized with Jackson, client credentials are read from the settings of the stored API
 * revision, and getCloudService builds the operator from them.
 */
package com.zenrodor.java.network.error;

import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link Authenticator} for Strato HiDrive
 */
public class StratoAccount extends Authenticator {
    /**
     * Key for client id within the storage settings
     */
    public static final String CLIENT_ID_KEY = "client_id";

    /**
     * Key for client secret within the storage settings
     */
    public static final String CLIENT_SECRET_KEY = "client_secret";

    /**
     * Key for redirect uri within the storage settings
     */
    public static final String REDIRECT_URI_KEY = "redirect_uri";

    /**
     * Scope inserted into the authorize URL by logout.
     */
    private static final String SCOPE_USER_RW = "user,rw";

    /**
     * The two %s slots take the client id and the scope, in that order; redirect_uri is appended
     * separately, and only when configured.
     */
    private static final String AUTHORIZE_URL_FORMAT = "https://www.hidrive.strato.com/oauth2/authorize?response_type=code&client_id=%s&scope=%s&prompt=login&display=x-mobile";

    /**
     * Token endpoint shared by login (refresh_token grant) and requestAccessToken
     * (authorization_code grant); a new URL object is built on each call.
     */
    private static HttpUrl2 getTokenUrl() {
        return HttpUrl2.create("https", "www.hidrive.strato.com").addPathSegments("oauth2").addPathSegments("token");
    }

    /**
     * Not serialized; after deserialization getCloudService rebuilds it on first use.
     */
    @JsonIgnore
    private CloudOperator operator;

    @JsonProperty("storageApiRevision")
    private Revision storageApiRevision;

    /**
     * Volatile because the redirect handling started through runAsync may write the tokens while
     * authorizeRequest reads them on request threads.
     */
    @JsonProperty("accessToken")
    private volatile String accessToken;

    @JsonProperty("refreshToken")
    private volatile String refreshToken;

    /**
     * Home folder id set by loadRootId, passed to the operator, which compares listed folder ids
     * against it.
     */
    @JsonProperty("rootId")
    protected volatile String rootId;

    /**
     * Creates a new {@link StratoAccount} instance
     */
    public StratoAccount() {
        // New accounts start on the current revision, which selects the settings that getClientId,
        // getClientSecret and getRedirectUri read.
        this.storageApiRevision = Revision.getCurrentRevision();
    }

    /**
     * Jackson restore path; keeps the saved revision, so credentials are read for that revision
     * until logout resets it.
     */
    @JsonCreator
    private StratoAccount(@JsonProperty("storageApiRevision") Revision storageApiRevision,
                  @JsonProperty("accessToken") String accessToken,
                  @JsonProperty("refreshToken") String refreshToken,
                  @JsonProperty("rootId") String rootId) {
        this.storageApiRevision = storageApiRevision;
        this.rootId = rootId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Gets the {@link CloudOperator} created by this {@link StratoAccount}
     */
    @Override
    public CloudOperator getCloudService() {
        // Created once and cached, so the operator keeps the rootId of its first call, which is
        // null for a new account that has not finished loadRootId.
        if (this.operator == null) {
            this.operator = new StratoRootOperator(this, this.rootId);
        }
        return operator;
    }

    /**
     * Used to set the version of the storage api
     * Don't change, unless you know what you do.
     */
    @Deprecated
    public void setStorageApiRevision(Revision storageApiRevision) {
        this.storageApiRevision = storageApiRevision;
    }

    /**
     * Used to get the accessToken for this account.
     * Don't use, unless you know what you do.
     * @return {@link String}
     */
    @Deprecated
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Adds an authorization header to the given {@link HttpRequest}
     */
    @Override
    public void authorizeRequest(HttpRequest request) {
        // Without an access token the request goes out unchanged rather than with an empty bearer
        // value.
        if (this.accessToken != null)
            request.addHeader("Authorization", "Bearer " + this.accessToken);
    }

    protected String getRootId()
    {
        return this.rootId;
    }

    @Override
    public void login(CancelToken cancelToken) {
        // The token request uses its own new CancelToken; the caller's token is only passed on to
        // logout.
        try {
            HttpRequest refreshRequest = new HttpRequest(HttpMethod.POST, getTokenUrl());

            Map<String, String> content = new HashMap<>();
            content.put(StratoAccount.CLIENT_ID_KEY, this.getClientId());
            content.put(StratoAccount.CLIENT_SECRET_KEY, this.getClientSecret());
            content.put("refresh_token", this.refreshToken);
            content.put("grant_type", "refresh_token");
            refreshRequest.setAuthentication(new FormContent(content));

            ResponseBody tokenResponse = (ResponseBody) this.getClient().execute(refreshRequest, new CancelToken()).getBody();
            TokenResponse refreshTokenResponse = JsonMapper.JsonSerializer.read(tokenResponse.getContentString(), TokenResponse.class);
            // The encoded UTF-8 bytes, not the raw token, become accessToken and are what
            // authorizeRequest sends; a response without an access token throws here and reaches
            // the catch.
            this.accessToken = Codec.encode(refreshTokenResponse.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);
            this.refreshToken = refreshTokenResponse.getRefreshToken();

            if (accessToken == null || refreshToken == null) // login is successful when tokens are known
                this.logout(cancelToken);
            else
                this.authCompletionListener.onAuthenticationSuccess(); // inform the listener that we are done
        } catch (Exception e) {
            // Any exception, including a failed request or unreadable JSON, ends in a new
            // authorization rather than an error callback.
            this.logout(cancelToken); // restart the authorization if something went wrong
        }
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // Resets the revision so the new authorization uses current client settings; stored tokens
        // stay until a new code is exchanged.
        this.storageApiRevision = Revision.getCurrentRevision();

        // build authorization url
        String authorizeUrl = String.format(AUTHORIZE_URL_FORMAT, getClientId(), SCOPE_USER_RW);
        // With client id abc and no redirect setting, the URL ends in
        // client_id=abc&scope=user,rw&prompt=login&display=x-mobile; a configured redirect URI is
        // appended as is.
        if (getRedirectUri() != null) {
            authorizeUrl += "&redirect_uri=" + getRedirectUri();
        }

        // publish authorization url
        this.publishNamedEvent(StorageType.STRATO, HostMapping.map(authorizeUrl), new ValidationCallback() {
            @Override
            public boolean isAvailable(String url) {
                return isAuthRedirect(url);
            }

            @Override
            public void onSelected(String redirectUrl) {
                // The token exchange and user lookup run through runAsync instead of inside the
                // selection callback.
                runAsync(() -> handleRedirect(redirectUrl));
            }
        });
    }

    /**
     * A code wins over an error when both are present; a URL with neither triggers no listener
     * call at all.
     */
    final void handleRedirect(String redirectUrl) {
        Map<String, String> params = NetworkUtil.getUrlParameters(redirectUrl);

        if (params.containsKey("code")) {
            requestAccessToken(params.get("code"));
        } else if (params.containsKey("error")) {
            this.authCompletionListener.onAuthenticationError(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * Decides which URLs the published callback treats as the redirect; only the parameters from
     * NetworkUtil.getUrlParameters are checked, not host or path.
     */
    final boolean isAuthRedirect(String url) {
        Map<String, String> params = NetworkUtil.getUrlParameters(url);
        return params.containsKey("code") || params.containsKey("error");
    }

    /**
     * Reports errors itself but leaves success to loadRootId, so the listener hears success only
     * once the root id has been fetched.
     */
    private void requestAccessToken(String code) {
        try {
            HttpRequest refreshRequest = new HttpRequest(HttpMethod.POST, getTokenUrl());

            Map<String, String> content = new HashMap<>();
            content.put("code", code);
            content.put(StratoAccount.CLIENT_ID_KEY, this.getClientId());
            content.put(StratoAccount.CLIENT_SECRET_KEY, this.getClientSecret());
            content.put("grant_type", "authorization_code");
            if (getRedirectUri() != null) {
                content.put(StratoAccount.REDIRECT_URI_KEY, getRedirectUri());
            }

            refreshRequest.setAuthentication(new FormContent(content));

            ResponseBody tokenResponse = (ResponseBody) this.getClient().execute(refreshRequest, new CancelToken()).getBody();
            TokenResponse refreshTokenResponse = JsonMapper.JsonSerializer.read(tokenResponse.getContentString(), TokenResponse.class);
            // Encoded the same way as in login; the two must stay in step, since authorizeRequest
            // sends the stored form.
            this.accessToken = Codec.encode(refreshTokenResponse.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);
            this.refreshToken = refreshTokenResponse.getRefreshToken();

            if (accessToken == null || refreshToken == null) {
                this.authCompletionListener.onAuthenticationError(new InvalidInputException("refresh or access token is null"));
            } else {
                // Must run after the tokens are stored, because loadRootId authorizes its request
                // through authorizeRequest.
                this.loadRootId();
            }

        } catch (Exception e) {
            this.authCompletionListener.onAuthenticationError(e);
        }
    }

    private void loadRootId() {
        try {
            // Asks only for the home field of the current user; its value becomes the root folder
            // id.
            HttpUrl2 url = HttpUrl2.create("https", "api.hidrive.strato.com").addPathSegments("2.1").addPathSegments("user").addPathSegments("me").addQueryParameter("fields", "home");
            HttpRequest userInfoRequest = new HttpRequest(HttpMethod.GET, url);
            this.authorizeRequest(userInfoRequest);
            ResponseBody userInfoResponse = (ResponseBody) this.getClient().execute(userInfoRequest, new CancelToken()).getBody();
            UserInfo userInfo = JsonMapper.JsonSerializer.read(userInfoResponse.getContentString(), UserInfo.class);

            // Whatever getHome returns is stored without a check, and success is reported either
            // way.
            this.rootId = userInfo.getHome();
            this.authCompletionListener.onAuthenticationSuccess();
        } catch (Exception e) {
            this.authCompletionListener.onAuthenticationError(e);
        }
    }

    /**
     * Settings are looked up on each call from the current storageApiRevision, so changing the
     * revision changes which client credentials the next request uses.
     */
    private String getClientId() {
        return ServiceFacade.getStratoSettings(this.storageApiRevision).get(StratoAccount.CLIENT_ID_KEY);
    }

    private String getClientSecret() {
        return ServiceFacade.getStratoSettings(this.storageApiRevision).get(StratoAccount.CLIENT_SECRET_KEY);
    }

    private String getRedirectUri() {
        return ServiceFacade.getStratoSettings(this.storageApiRevision).get(StratoAccount.REDIRECT_URI_KEY);
    }

    @Override
    public String toString() {
        try {
            Map<String, String> data = new HashMap<>();
            data.put("storageType", StorageType.STRATO.toString());
            data.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
            data.put("accessToken", Logger.obfuscate(accessToken));
            data.put("refreshToken", Logger.obfuscate(refreshToken));
            data.put("rootId", rootId);
            return JsonMapper.JsonSerializer.serialize(data);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
