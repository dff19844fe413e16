/*
 * Runs the OAuth2 authorization for a cloud storage account and signs requests with the resulting
 * bearer token. initialize opens the authorize page, and its redirect listener accepts a redirect
 * carrying a code or error. On a background task, handleRedirect exchanges the code in
 * fetchTokens, then fetchRootId reads the account's home folder with the new token and reports
 * success to the listener. refreshAuth trades the refresh token for new tokens and falls back to
 * the full authorization when that fails. Tokens and rootId are persisted through Jackson and
 * passed to the storage operator built by getProvider.
 */
package com.zenrodor.java.cloud.services.hidrive;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.cloud.services.hidrive.AccountResponse;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.HttpExchange;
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

/**
 * authenticator for hidrive
 */
public class HiDriveAuthenticator extends AbstractProvider {

    /* static */

    private static final String clientId = ServiceLocator.getParams().getMember1();

    /**
     * Client credentials are read once, when the class loads, from the ServiceLocator parameters
     * and are shared by every instance.
     */
    private static final String clientSecret = ServiceLocator.getParams().getMember2();

    /**
     * The single %s is filled with the client id in initialize, and the requested scope is fixed.
     */
    private static final String authorizeUrlFormat = "https://www.hidrive.strato.com/oauth2/authorize?client_id=%s&response_type=code&scope=user,rw";

    /**
     * Shared by the code exchange and the refresh, which differ only in their form fields.
     */
    private static UrlBuilder createTokenUrl() {
        return UrlBuilder.create("https", "www.hidrive.strato.com")
                .addPathSegment("oauth2")
                .addPathSegment("token");
    }

    /* instance */

    /**
     * initializes a new, not yet authenticated instance
     */
    public HiDriveAuthenticator() {
    }

    /**
     * internal constructor for json deserializer
     */
    @JsonCreator
    private HiDriveAuthenticator(@JsonProperty("accessToken") String accessToken,
                                   @JsonProperty("refreshToken") String refreshToken,
                                   @JsonProperty("rootId") String rootId) {
        // Used by Jackson to restore a saved session. The operator is not part of the saved state
        // and is built on the first getProvider call.
        super();
        this.rootId = rootId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Excluded from JSON, so only the tokens and rootId are persisted.
     */
    @JsonIgnore
    private CloudProvider operator;


    @Override
    public CloudProvider getProvider() {
        // Built once and then reused. It receives the rootId held at that moment, so getProvider
        // should be called only after fetchRootId has set the rootId at the end of authorization.
        if (operator == null) {
            operator = new HiDriveStorageOperator(this, rootId);
        }
        return operator;
    }

    /**
     * volatile because the tokens are replaced on the background task started by the redirect
     * listener and read by whichever thread signs requests.
     */
    @JsonProperty("accessToken")
    private volatile String accessToken;

    @JsonProperty("refreshToken")
    private volatile String refreshToken;

    @JsonProperty("rootId")
    protected volatile String rootId;

    @Override
    public void authenticate(Request request) {
        // Until a token is obtained, requests go out without an Authorization header.
        if (this.accessToken != null) {
            request.addHeader("Authorization", "Bearer " + this.accessToken);
        }
    }
    
    protected String getRootId() { return this.rootId; }

    @Override
    public void refreshAuth(CancellationToken cancellationToken) {
        try {
            // Uses the refresh_token grant, with the stored refresh token and client credentials
            // sent as a form-encoded POST body.
            Request request = new Request(HttpMethod.POST, HiDriveAuthenticator.createTokenUrl());

            Map<String, String> values = new HashMap<String, String>();
            values.put("client_id", HiDriveAuthenticator.clientId);
            values.put("client_secret", HiDriveAuthenticator.clientSecret);
            values.put("refresh_token", this.refreshToken);
            values.put("grant_type", "refresh_token");
            request.setContent(new FormContent(values));

            HttpExchange response = this.getClient().fetchWithRetry(request, cancellationToken);

            StringContent responseContent = (StringContent)response.getContent();
            TokenResponse tokenResponse = Parsers.json.read(responseContent.getContentString(), TokenResponse.class);
            // the access token is kept and sent base64-encoded
            this.accessToken = Base64.encodeToString(tokenResponse.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);
            this.refreshToken = tokenResponse.getRefreshToken();

            // A missing token in the reply, or any exception above, including network and parse
            // errors, restarts the interactive authorization rather than reporting an error.
            if (this.accessToken == null || this.refreshToken ==  null)
                this.initialize(cancellationToken);
            else this.listener.onAuthenticationSuccess();
        } catch (Exception exception) {
            this.initialize(cancellationToken);
        }
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        // The authorize page returns with either a code or an error in the redirect query, and the
        // listener below handles both.
        String authorizeUrl = String.format(HiDriveAuthenticator.authorizeUrlFormat, HiDriveAuthenticator.clientId);
        this.authorize(StorageType.STRATO, authorizeUrl, new RedirectUriListener() {

            @Override
            public boolean isAllowed(String redirectUri) {
                // Only redirects whose query has a code or error parameter are accepted; others
                // are not applied.
                return isAuthorizationResponse(redirectUri);
            }

            @Override
            public void apply(final String redirectUri) {
                // The token exchange makes network calls, so it runs off the listener's thread
                // through runAsync.
                runAsync(new Runnable() {

                    @Override
                    public void run() {
                        handleRedirect(redirectUri);
                    }
                });
            }
        });
    }

    /**
     * A query with neither code nor error does nothing here, because isAllowed keeps such
     * redirects from reaching this method through the listener.
     */
    final void handleRedirect(String redirectUri) {
        Map<String, String> query = CertificateUtils.parseQuery(redirectUri);

        if (query.containsKey("code")) {
            this.fetchTokens(query.get("code"));
        } else if (query.containsKey("error")) {
            this.listener.onError(new InvalidInputException("error parameter found"));
        }
    }

    final boolean isAuthorizationResponse(String redirectUri) {

        Map<String, String> query = CertificateUtils.parseQuery(redirectUri);
        return query.containsKey("code") || query.containsKey("error");
    }

    private void fetchTokens(String oauthCode) {
        try {

            Request request = new Request(HttpMethod.POST, HiDriveAuthenticator.createTokenUrl());

            Map<String, String> values = new HashMap<String, String>();
            values.put("code", oauthCode);
            values.put("client_id", HiDriveAuthenticator.clientId);
            values.put("client_secret", HiDriveAuthenticator.clientSecret);
            values.put("grant_type", "authorization_code");
            request.setContent(new FormContent(values));

            // A new CancellationToken is used because the redirect path has no caller token, so
            // this exchange cannot be cancelled from outside.
            HttpExchange response = this.getClient().fetchWithRetry(request, new CancellationToken());

            StringContent responseContent = (StringContent)response.getContent();
            TokenResponse tokenResponse = Parsers.json.read(responseContent.getContentString(), TokenResponse.class);
            this.accessToken = Base64.encodeToString(tokenResponse.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);
            this.refreshToken = tokenResponse.getRefreshToken();

            // Success is not reported to the listener here; fetchRootId reports it once the home
            // folder is known.
            if (this.accessToken == null || this.refreshToken ==  null)
                this.listener.onError(new InvalidInputException("refresh or access token is null"));
            else this.fetchRootId();
        } catch (Exception exception) {
            this.listener.onError(exception);
        }
    }

    /**
     * Must run after the tokens are stored, because authenticate reads accessToken to sign this
     * request. The home field of the user record becomes rootId, which the storage operator uses
     * as its root.
     */
    private void fetchRootId() {
        try {

            UrlBuilder url = UrlBuilder.create("https", "api.hidrive.strato.com")
                    .addPathSegment("2.1")
                    .addPathSegment("user")
                    .addPathSegment("me")
                    .addHeader("fields", "home");
            Request request = new Request(HttpMethod.GET, url);
            this.authenticate(request);
            HttpExchange httpExchange = this.getClient().fetchWithRetry(request, new CancellationToken());

            //parse the response into a string
            StringContent responseContent = (StringContent)httpExchange.getContent();
            String body = responseContent.getContentString();

            //read the account response from the string
            AccountResponse accountResponse = Parsers.json.read(body, AccountResponse.class);
            this.rootId = accountResponse.getHome();
            this.listener.onAuthenticationSuccess();
        } catch (Exception exception) {
            // A failure here reaches the listener as an error even though the new tokens are
            // already stored.
            this.listener.onError(exception);
        }
    }

    @Override
    public String toString() {
        // Builds JSON for logging, with the tokens passed through a Logger helper before being
        // added. If serialization fails, it falls back to the superclass's string.
        try {
            Map<String, String> data = new HashMap<String, String>();
            data.put("storageType", StorageType.STRATO.toString());
            data.put("accessToken", Logger.obfuscate(this.accessToken));
            data.put("refreshToken", Logger.obfuscate(this.refreshToken));
            data.put("rootId", this.rootId);
            return Parsers.json.toJson(data);
        } catch (ParserException e) {
            return super.toString();
        }
    }
}
