/*
 * Authenticates a Dropbox account with the OAuth2 authorization-code flow and signs HTTP requests
 * with the resulting bearer token. logout, which login also calls, first asks the base class for
 * stored tokens. With none, it opens the authorize page, a RedirectHandler catches the redirect
 * carrying code or error, and exchangeCode posts the code to the token endpoint. Every outcome
 * goes to authCompletionListener, and the accessToken it leaves behind is what authorizeRequest
 * reads. Client id, secret and redirect URI all come from ApiCredentials for the stored
 * storageApiRevision, and only that revision and the token are serialized.
 */
package com.zenrodor.java.dropbox;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.storage.ApiCredentials;
import com.zenrodor.java.storage.StorageApiRevision;
import com.zenrodor.java.storage.auth.RedirectHandler;
import com.zenrodor.java.storage.auth.TokenCallback;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class DropboxAuthenticator extends Authenticator {

    /**
     * These key names serve twice: as lookup keys into ApiCredentials and as form field names in
     * the token request.
     */
    public static final String CLIENT_ID_KEY = "client_id";
    public static final String CLIENT_SECRET_KEY = "client_secret";
    public static final String REDIRECT_URI_KEY = "redirect_uri";

    /**
     * String.format fills the two slots in order, with the client id and then the redirect URI,
     * inserting them as given.
     */
    private static final String AUTHORIZE_URL_FORMAT = "https://www.dropbox.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&force_reapprove=true";

    /**
     * Points at the oauth2/token path on the api host, where exchangeCode posts the authorization
     * code.
     */
    private static HttpUrl2 getTokenUrl() {
        return HttpUrl2.create("https", "api.dropboxapi.com").addPathSegment("oauth2").addPathSegment("token");
    }

    @JsonProperty("storageApiRevision")
    private StorageApiRevision storageApiRevision;
    @JsonProperty("accessToken")
    String accessToken;
    @JsonIgnore
    private CloudOperator operator;

    /**
     * A new authenticator is pinned to the current revision, so its credential lookups use that
     * revision's values.
     */
    public DropboxAuthenticator() {
        this.storageApiRevision = StorageApiRevision.getCurrentRevision();
    }

    /**
     * Jackson path: keeps whatever revision was serialized, so the three credential getters look
     * up that revision rather than the current one.
     */
    @JsonCreator
    private DropboxAuthenticator(@JsonProperty("storageApiRevision") StorageApiRevision storageApiRevision, @JsonProperty("accessToken") String accessToken) {
        this.storageApiRevision = storageApiRevision;
        this.accessToken = accessToken;
    }

    /**
     * Creates an authenticator for an account whose access token is already known.
     */
    public static DropboxAuthenticator withAccessToken(String accessToken) {
        return new DropboxAuthenticator(StorageApiRevision.getCurrentRevision(), accessToken);
    }

    @Deprecated
    public void setStorageApiRevision(StorageApiRevision storageApiRevision) {
        this.storageApiRevision = storageApiRevision;
    }

    @Override
    public CloudOperator getCloudService() {
        // After the first call the same operator instance is returned every time.
        if (this.operator == null) {
            this.operator = new DropboxStorageOperator(this);
        }
        return this.operator;
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // Resetting to the current revision before starting means both the authorize URL and the
        // later token exchange use current credentials.
        this.storageApiRevision = StorageApiRevision.getCurrentRevision();
        this.loadTokens(StorageType.DROPBOX, new TokenCallback() {
            @Override
            public void onTokensLoaded(Map<String, String> tokens, boolean cancelled) {
                // Cancellation is reported once and nothing else runs.
                if (cancelled) {
                    authCompletionListener.onAuthenticationCancelled();
                    return;
                }
                if (tokens == null) {
                    // No stored token: let the user authorize in the browser and catch the redirect
                    String url = String.format(AUTHORIZE_URL_FORMAT, getClientId(), getRedirectUri());
                    // canHandle lets only URLs with a code or error parameter through, and handle
                    // runs the redirect logic through the base class's execute.
                    DropboxAuthenticator.this.openAuthorizationUrl(StorageType.DROPBOX, url, new RedirectHandler() {
                        @Override
                        public boolean canHandle(String url) {
                            return DropboxAuthenticator.this.hasAuthParams(url);
                        }

                        @Override
                        public void handle(String url) {
                            DropboxAuthenticator.this.execute(() -> DropboxAuthenticator.this.handleRedirect(url));
                        }
                    });
                } else {
                    // A tokens map without an accessToken key leaves this null, which the task
                    // below reports as a failure.
                    accessToken = tokens.get("accessToken");
                    execute(() -> {
                        if (accessToken != null) {
                            authCompletionListener.onAuthenticationSuccess();
                            return;
                        }
                        authCompletionListener.onAuthenticationFailed(new InvalidInputException("access token is null"));
                    });
                }
            }
        });
    }

    @Override
    public void authorizeRequest(HttpRequest httpRequest) {
        String authorizationHeader = String.format("Bearer %s", this.accessToken);
        httpRequest.addHeader("Authorization", authorizationHeader);
    }

    @Override
    public void login(CancelToken cancelToken) {
        // Login and logout start the same flow.
        this.logout(cancelToken);
    }

    /**
     * Example: a URL ending in ?code=abc or ?error=access_denied gives true, while ?state=x gives
     * false.
     */
    final boolean hasAuthParams(String url) {
        Map<String, String> parameters = NetworkUtil.parseQueryParameters(url);
        return parameters.containsKey("code") || parameters.containsKey("error");
    }

    /**
     * If both keys are present the code wins. A URL with neither triggers no listener call at all.
     */
    final void handleRedirect(String url) {
        Map<String, String> parameters = NetworkUtil.parseQueryParameters(url);
        if (parameters.containsKey("code")) {
            this.exchangeCode(parameters.get("code"));
        } else if (parameters.containsKey("error")) {
            this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * Sends a form POST with code, client id, secret, redirect URI and grant_type. Any exception,
     * from network or JSON parsing, becomes onAuthenticationFailed.
     */
    private void exchangeCode(String code) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, getTokenUrl());
            Map<String, String> body = new HashMap<>();
            body.put("code", code);
            body.put(CLIENT_ID_KEY, this.getClientId());
            body.put(CLIENT_SECRET_KEY, this.getClientSecret());
            body.put(REDIRECT_URI_KEY, this.getRedirectUri());
            body.put("grant_type", "authorization_code");
            request.setBody(new FormContent(body));

            // Runs with a fresh CancelToken rather than the one passed to login, and expects the
            // body to be a ResponseBody.
            ResponseBody response = (ResponseBody) this.getHttpClient().execute(request, new CancelToken()).getBody();
            // Only the access token is taken from the parsed TokenResponse. A response lacking it
            // leaves the field null and leads to the failure branch.
            this.accessToken = JsonMapper.DEFAULT.read(response.getContent(), TokenResponse.class).getAccessToken();

            if (this.accessToken != null) {
                this.authCompletionListener.onAuthenticationSuccess();
            } else {
                this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("access token is null"));
            }
        } catch (Exception e) {
            this.authCompletionListener.onAuthenticationFailed(e);
        }
    }

    /**
     * Each getter re-reads ApiCredentials for the current storageApiRevision field, so changing
     * the revision changes all three values.
     */
    final String getClientId() {
        return (String) ApiCredentials.forRevision(this.storageApiRevision).get(CLIENT_ID_KEY);
    }

    private String getClientSecret() {
        return (String) ApiCredentials.forRevision(this.storageApiRevision).get(CLIENT_SECRET_KEY);
    }

    final String getRedirectUri() {
        return (String) ApiCredentials.forRevision(this.storageApiRevision).get(REDIRECT_URI_KEY);
    }

    @Override
    public String toString() {
        // The token passes through Logger.maskSecret before output. A JsonException falls back to
        // Object's toString.
        try {
            Map<String, String> values = new HashMap<>();
            values.put("storageType", StorageType.DROPBOX.toString());
            values.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
            values.put("accessToken", Logger.maskSecret(this.accessToken));
            return JsonMapper.DEFAULT.toJson(values);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
