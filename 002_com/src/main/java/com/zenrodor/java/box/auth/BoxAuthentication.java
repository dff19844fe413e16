/*
 * Runs the Box OAuth2 sign-in and keeps the resulting access and refresh tokens. initialize opens
 * the authorize page, and its listener accepts redirect URLs that carry a code or an error. A
 * background task then passes the URL to handleAuthorizationResponse, which either trades the code
 * for tokens in exchangeCode or reports the error. authenticate stamps each request with the
 * current access token. refreshAuth renews both tokens and falls back to a fresh initialize when
 * renewal fails. Both tokens are Jackson properties, so a saved instance resumes without signing
 * in again.
 */
package com.zenrodor.java.box.auth;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.StringContent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class BoxAuthentication extends AbstractProvider {

    /**
     * These three values are read once, when the class loads. The token requests send the first
     * two, and the authorize URL uses the first and third.
     */
    private static final String clientId = ServiceLocator.getAuthUrls().getMember1();
    private static final String clientSecret = ServiceLocator.getAuthUrls().getMember2();
    private static final String redirectUri = ServiceLocator.getAuthUrls().getMember3();

    /**
     * initialize fills the two placeholders in order, client id first and then redirect URI, with
     * the values as they stand.
     */
    private static final String authorizeUrlFormat = "https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s";

    private static UrlBuilder buildTokenUrl() {
        return UrlBuilder.create("https", "www.box.com")
                .addPathSegment("api")
                .addPathSegment("oauth2")
                .addPathSegment("token");
    }

    /**
     * Left out of JSON and created on demand by getProvider, so a deserialized instance rebuilds
     * it on first use.
     */
    @JsonIgnore
    private CloudProvider operator;

    /**
     * Volatile because exchangeCode writes it on a background thread while other threads read it.
     */
    @JsonProperty("refreshToken")
    private volatile String refreshToken;

    @JsonProperty("accessToken")
    private volatile String accessToken;

    /**
     * Leaves both tokens null until exchangeCode or a refresh stores them.
     */
    public BoxAuthentication() {
    }

    @Deprecated
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Deprecated
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Jackson rebuilds a saved session through this constructor from the two stored token
     * properties.
     */
    @JsonCreator
    private BoxAuthentication(@JsonProperty("refreshToken") String refreshToken,
                              @JsonProperty("accessToken") String accessToken) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    /**
     * The first call creates the operator with this instance as its credentials source; later
     * calls return that same object.
     */
    @Override
    public CloudProvider getProvider() {
        if (operator == null) {
            operator = new BoxStorageOperator(this);
        }
        return operator;
    }

    /**
     * The token parameter is not passed on; the redirect is handled through runInBackground, so
     * the token request in exchangeCode runs off the thread that delivers the URL.
     */
    @Override
    public void initialize(CancellationToken token) {
        String authorizeUrl = String.format(authorizeUrlFormat, clientId, redirectUri);
        openAuthorizationPage(StorageType.BOX, authorizeUrl, new RedirectUriListener() {
            @Override
            public boolean isAllowed(String url) {
                return isAuthorizationResponse(url);
            }
            @Override
            public void apply(String url) {
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        handleAuthorizationResponse(url);
                    }
                });
            }
        });
    }

    /**
     * This is synchronized like refreshAuth, so a header is never built halfway through a refresh.
     * A token must already be stored; with none, the concatenation writes the text null.
     */
    @Override
    public synchronized void authenticate(Request request) {
        request.addHeader("Authorization", "Bearer " + accessToken);
    }

    @Override
    public synchronized void refreshAuth(CancellationToken token) {
        try {
            Request request = new Request(HttpMethod.POST, buildTokenUrl());
            Map<String, String> formContent = new HashMap<String, String>();
            formContent.put("grant_type", "refresh_token");
            formContent.put("refresh_token", refreshToken);
            formContent.put("client_id", clientId);
            formContent.put("client_secret", clientSecret);
            request.setContent(new FormContent(formContent));

            StringContent response = (StringContent) getClient().fetchWithRetry(request, new CancellationToken()).getContent();
            TokenResponse tokenResponse = Parsers.json.read(response.getContentString(), TokenResponse.class);

            // Both tokens must come back; if either is missing, the stored pair is kept and a full
            // sign-in starts.
            if (tokenResponse.getAccessToken() == null || tokenResponse.getRefreshToken() == null) {
                // No usable tokens returned, start a new authorization.
                initialize(token);
                return;
            }

            // Both tokens are replaced together before the listener hears of success.
            accessToken = tokenResponse.getAccessToken();
            refreshToken = tokenResponse.getRefreshToken();
            authenticationListener.onRefreshSuccess();
        } catch (Exception e) {
            // Refreshing failed, start a new authorization.
            initialize(token);
        }
    }

    /**
     * This decides whether the redirect listener takes a URL. For example, a URL whose parsed
     * parameters include code=abc gives true, and one with neither code nor error gives false.
     */
    final boolean isAuthorizationResponse(String url) {
        Map<String, String> fragmentParameters = CertificateUtils.parseParameters(url);
        return fragmentParameters.containsKey("code") || fragmentParameters.containsKey("error");
    }

    /**
     * When a URL carries both parameters, code wins. When it carries neither, nothing is reported.
     */
    final void handleAuthorizationResponse(String url) {
        Map<String, String> fragmentParameters = CertificateUtils.parseParameters(url);
        if (fragmentParameters.containsKey("code")) {
            exchangeCode(fragmentParameters.get("code"));
        } else if (fragmentParameters.containsKey("error")) {
            authenticationListener.onAuthenticationError(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * Runs the authorization_code grant. Every failure goes to onAuthenticationError and is not
     * thrown: a network error, a failed cast of the response, a parse error, or a missing token.
     */
    private void exchangeCode(String code) {
        try {
            Request request = new Request(HttpMethod.POST, buildTokenUrl());

            Map<String, String> formContent = new HashMap<String, String>();
            formContent.put("grant_type", "authorization_code");
            formContent.put("code", code);
            formContent.put("client_id", clientId);
            formContent.put("client_secret", clientSecret);
            request.setContent(new FormContent(formContent));

            StringContent response = (StringContent) getClient().fetchWithRetry(request, new CancellationToken()).getContent();
            TokenResponse tokenResponse = Parsers.json.read(response.getContentString(), TokenResponse.class);
            if (tokenResponse.getAccessToken() != null && tokenResponse.getRefreshToken() != null) {
                accessToken = tokenResponse.getAccessToken();
                refreshToken = tokenResponse.getRefreshToken();
                authenticationListener.onAuthenticationSuccess();
            } else {
                authenticationListener.onAuthenticationError(new InvalidInputException("refresh or access token is null"));
            }
        } catch (Exception e) {
            authenticationListener.onAuthenticationError(e);
        }
    }

    /**
     * Writes storage type and both tokens as JSON, with each token replaced by the Logger helper's
     * output. If the JSON write fails, it falls back to Object's form.
     */
    @Override
    public String toString() {
        try {
            Map<String, String> obfuscatedData = new HashMap<String, String>();
            obfuscatedData.put("storageType", StorageType.BOX.toString());
            obfuscatedData.put("accessToken", Logger.obfuscate(accessToken));
            obfuscatedData.put("refreshToken", Logger.obfuscate(refreshToken));
            return Parsers.json.write(obfuscatedData);
        } catch (ParserException e) {
            // fall back to default implementation
            return super.toString();
        }
    }
}
