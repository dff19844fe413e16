/*
 * Signs a user in to a cloud storage service over OAuth 2.0 and keeps the resulting tokens, so
 * Jackson can save them and later requests can carry them. login first tries to refresh the access
 * token with the stored refresh token; when that fails, logout opens the authorization page built
 * from AUTHORIZE_URL. Each redirect URL that hasAuthParams accepts reaches handleRedirect through
 * runCallback. handleRedirect checks the shared STATE value before exchangeCode trades the code
 * for both tokens. Both token requests post a form to the token endpoint with the client id and
 * secret as Basic credentials, looked up by storageApiRevision. Outcomes reach callers through
 * authCompletionListener, which setListener fills, and authorizeRequest then adds the current
 * access token to each request.
 */
package com.zenrodor.java.f.e.m.orange;

import com.zenrodor.java.authenticator.StorageOperator;
import com.zenrodor.java.auth.callback.AuthCallback;
import com.zenrodor.java.cloud.callback.AuthenticationListener;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.storage.services.dropbox.DropboxProvider;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.storage.StorageApiKeys;
import com.zenrodor.java.storage.StorageApiRevision;
import com.zenrodor.java.storage.auth.AuthorizationCallback;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Orange storage
 */
public class OrangeStorage extends Authenticator implements com.zenrodor.java.cloud.provider.Authenticator {

    /**
     * the client id key
     */
    public static final String CLIENT_ID_KEY = "client_id";

    /**
     * the client secret key
     */
    public static final String CLIENT_SECRET_KEY = "client_secret";

    /**
     * the redirect uri key
     */
    public static final String REDIRECT_URI_KEY = "redirect_uri";

    /**
     * Space-separated; encode turns each space into "+", so "openid profile" becomes
     * "openid+profile".
     */
    private static final String SCOPES =
            "openid profile offline_access cloudfullread cloudfullwrite";

    /**
     * Generated once per class load, so every authorization URL from this process carries the same
     * value that handleRedirect compares against.
     */
    private static final String STATE = UUID.randomUUID().toString();

    /**
     * A format string with three %s slots that logout fills, so any literal percent sign added
     * must be written %%. It must stay declared after STATE, because static initialisation runs in
     * textual order and STATE is read here.
     */
    private static final String AUTHORIZE_URL = new StringBuilder(
            "https://api.orange.com/oauth/v2/authorize?" +
                    "response_type=code" +
                    "&client_id=%s" +
                    "&redirect_uri=%s" +
                    "&scope=%s" +
                    "&display=")
            .append(AppInfo.isDesktop() ? "popup" : "touch")
            .append("&prompt=consent" +
                    "&state=").append(STATE)
            .toString();

    /**
     * Created on the first getCloudService call and then reused; it is kept out of JSON, so a
     * restored instance builds a fresh one.
     */
    @JsonIgnore
    private CloudOperator operator;

    /**
     * Selects the key set that supplies the client id, secret and redirect URI.
     */
    @JsonProperty("storageApiRevision")
    private StorageApiRevision storageApiRevision;

    private static HttpUrl2 buildTokenUrl() {
        return HttpUrl2.create("https", "api.orange.com")
                .addPathSegment("oauth")
                .addPathSegment("v2")
                .addPathSegment("token");
    }

    /**
     * New sign-ins use the current revision, while the JSON constructor keeps the revision that
     * was saved with the tokens.
     */
    public OrangeStorage() {
        this.storageApiRevision = StorageApiRevision.getCurrentRevision();
    }

    /**
     * Jackson restores saved instances through this constructor; operator stays null until
     * getCloudService needs it.
     */
    @JsonCreator
    private OrangeStorage(@JsonProperty("storageApiRevision") StorageApiRevision storageApiRevision,
                          @JsonProperty("accessToken") String accessToken,
                          @JsonProperty("refreshToken") String refreshToken) {
        this.storageApiRevision = storageApiRevision;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Deprecated
    public void setStorageApiRevision(StorageApiRevision storageApiRevision) {
        this.storageApiRevision = storageApiRevision;
    }

    @Override
    public CloudOperator getCloudService() {
        if (this.operator == null)
            this.operator = new OrangeStorageOperator(this);

        return this.operator;
    }

    /**
     * the access token
     */
    @JsonProperty("accessToken")
    private String accessToken;

    /**
     * the refresh token
     */
    @JsonProperty("refreshToken")
    private String refreshToken;



    @Override
    public void logout(CancelToken cancelToken) {
        String authUrl = String.format(AUTHORIZE_URL, encode(this.getClientId()), encode(this.getRedirectUri()), encode(SCOPES));

        // The callback decides which loaded URLs are the redirect and wraps each one in a Runnable
        // that calls handleRedirect.
        openAuthorizationUrl(StorageType.ORANGE, authUrl, new AuthorizationCallback() {
            @Override
            public boolean hasAuthParams(String url) {
                return OrangeStorage.this.hasAuthParams(url);
            }

            @Override
            public void handleRedirect(String url) {
                OrangeStorage.this.runCallback(CallbackRunnable.create(OrangeStorage.this, url));
            }
        });
    }

    @Override
    public void authorizeRequest(HttpRequest request) {
        // Reads accessToken at call time, so requests authorized after a refresh carry the new
        // token.
        request.addHeader("Authorization", "Bearer " + this.accessToken);
    }

    @Override
    public void login(CancelToken cancelToken) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUrl());
            request.setAuthentication(new AuthConfig(this.getClientId(), this.getClientSecret(), AuthType.BASIC));

            Map<String, String> formContent = new HashMap<>();
            formContent.put("redirect_uri", this.getRedirectUri());
            // Refresh grant: only the access token is replaced below, and the stored refresh token
            // is kept.
            formContent.put("refresh_token", this.refreshToken);
            formContent.put("grant_type", "refresh_token");
            request.setContent(new FormContent(formContent));

            ResponseBody responseBody = (ResponseBody) getHttpClient().execute(request, new CancelToken()).getContent();
            TokenResponse dto = JsonSerializer.read(responseBody.getText(), TokenResponse.class);
            this.accessToken = dto.getAccessToken();

            // A reply without an access token falls back to the full authorization flow in logout,
            // as any exception below does too.
            if (this.accessToken == null)
                logout(cancelToken);
            else
                this.authCompletionListener.onRefreshSuccess();
        } catch (Exception ex) {
            logout(cancelToken);
        }
    }

    /**
     * Treats a URL as the redirect once it carries a code or an error parameter.
     */
    final boolean hasAuthParams(String url) {
        Map<String, String> params = NetworkUtil.getQueryParameters(url);
        return params.containsKey("code") || params.containsKey("error");
    }

    final void handleRedirect(String url) {
        Map<String, String> params = NetworkUtil.getQueryParameters(url);

        // code is checked first, so a URL carrying both code and error goes down the code path; a
        // URL with neither calls no listener.
        if (params.containsKey("code")) {
            // A state that differs from this process's STATE is rejected before any code exchange.
            if (!STATE.equals(params.get("state"))) {
                this.authCompletionListener.onAuthenticationError(new InvalidInputException("state parameter mismatch"));
                return;
            }
            String authorizationCode = params.get("code");
            this.exchangeCode(authorizationCode);
        } else if (params.containsKey("error")) {
            this.authCompletionListener.onAuthenticationError(new InvalidInputException("error parameter found"));
        }
    }

    private void exchangeCode(String code) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUrl());
            request.setAuthentication(new AuthConfig(this.getClientId(), this.getClientSecret(), AuthType.BASIC));

            Map<String, String> formContent = new HashMap<>();
            formContent.put("code", code);
            formContent.put("redirect_uri", this.getRedirectUri());
            formContent.put("grant_type", "authorization_code");
            request.setContent(new FormContent(formContent));

            ResponseBody responseBody = (ResponseBody) getHttpClient().execute(request, new CancelToken()).getContent();
            TokenResponse dto = JsonSerializer.read(responseBody.getText(), TokenResponse.class);
            // Both tokens are stored before the null check, so a reply missing one still
            // overwrites the fields.
            this.accessToken = dto.getAccessToken();
            this.refreshToken = dto.getRefreshToken();

            if (this.accessToken == null || this.refreshToken == null)
                this.authCompletionListener.onAuthenticationError(new InvalidInputException("refresh or access token is null"));
            else
                this.authCompletionListener.onAuthenticationSuccess();
        } catch (Exception ex) {
            // Any exception from the request or the JSON parsing is reported as an authentication
            // error.
            this.authCompletionListener.onAuthenticationError(ex);
        }
    }

    private String getClientId() {
        // Lookups depend on storageApiRevision, so a restored instance uses the keys of the
        // revision it was saved with.
        return (String) StorageApiKeys.forRevision(this.storageApiRevision).get(CLIENT_ID_KEY);
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the checked exception cannot occur in
            // practice and is rethrown unchecked.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private String getClientSecret() {
        return (String) StorageApiKeys.forRevision(this.storageApiRevision).get(CLIENT_SECRET_KEY);
    }

    private String getRedirectUri() {
        return (String) StorageApiKeys.forRevision(this.storageApiRevision).get(REDIRECT_URI_KEY);
    }

    @Override
    public String toString() {
        // Builds a JSON string with both tokens passed through Logger.mask; if writing fails, it
        // returns the superclass form instead.
        try {
            Map<String, Object> values = new HashMap<>();
            values.put("storageType", StorageType.ORANGE.toString());
            values.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
            values.put("accessToken", Logger.mask(this.accessToken));
            values.put("refreshToken", Logger.mask(this.refreshToken));
            return JsonSerializer.write(values);
        } catch (JsonException ex) {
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
        // Adapts the listener into the AuthCallback that login, handleRedirect and exchangeCode
        // report to; a failure that has no exception becomes an InvalidInputException.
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
                // A successful refresh from login is reported as onRefreshed, apart from a first
                // sign-in.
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
