/*
 * Runs the OAuth2 authorization-code flow against Google's accounts endpoints and signs each
 * request with the resulting bearer token. initialize opens the authorization URL with a redirect
 * listener. A redirect whose query holds code or error goes through execute to handleRedirect, and
 * exchangeCode then posts the code to the token endpoint, stores both tokens and reports the
 * outcome to the provider's listener. refreshAuth posts a refresh grant and replaces only the
 * access token; when no token comes back, or any exception is thrown, it restarts the full
 * authorization. The tokens are persisted through Jackson, while the operator is left out and
 * rebuilt on demand.
 */
package com.zenrodor.java.drive;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the Google Drive storage service.
 */
public class GoogleDriveStorage extends AbstractProvider {

    /**
     * These three values are read from ServiceLocator once, when the class loads, and every
     * instance shares them; clientId and redirectUri are used both in the authorization URL and in
     * the token requests.
     */
    private static final String clientId = ServiceLocator.getApiUrls().getMember1();
    private static final String clientSecret = ServiceLocator.getApiUrls().getMember2();
    private static final String redirectUri = ServiceLocator.getApiUrls().getMember3();
    private static final String driveScope = "https://www.googleapis.com/auth/drive";
    /**
     * initialize fills the placeholders in the order scope, redirect_uri, client_id;
     * access_type=offline is what lets the token response include the refresh token that
     * exchangeCode insists on.
     */
    private static final String authUrlFormat = "https://accounts.google.com/o/oauth2/auth?scope=%s&redirect_uri=%s&response_type=code&access_type=offline&client_id=%s";

    /**
     * Kept out of JSON so that only the two tokens are stored; getProvider recreates it after
     * deserialization.
     */
    @JsonIgnore
    private CloudProvider operator;

    @JsonProperty("accessToken")
    private String accessToken;

    @JsonProperty("refreshToken")
    private String refreshToken;

    /**
     * Creates a URL builder which points to the Google Drive token endpoint.
     *
     * @return URL builder for Google Drive token endpoint.
     */
    private static UrlBuilder tokenUrl() {
        return UrlBuilder.create("https", "accounts.google.com").addPathSegment("o").addPathSegment("oauth2").addPathSegment("token");
    }

    public GoogleDriveStorage() {
    }

    /**
     * Constructor used by JSON deserialization to restore the stored tokens.
     *
     * @param accessToken  Access token used to authenticate calls to the Google Drive API.
     * @param refreshToken Refresh token used to renew the access token.
     */
    @JsonCreator
    private GoogleDriveStorage(@JsonProperty("accessToken") String accessToken, @JsonProperty("refreshToken") String refreshToken) {
        // Restoring refreshToken here lets refreshAuth renew access without a new browser
        // authorization.
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public CloudProvider getProvider() {
        // The operator is built on the first call and then reused, so all callers share one
        // operator tied to this instance.
        if (operator == null) {
            this.operator = new GoogleDriveStorageOperator(this);
        }

        return operator;
    }

    @Override
    public void initialize(CancellationToken token) {
        // String.format inserts the scope and redirect URI exactly as they are, with no URL
        // encoding.
        String authUrl = String.format(authUrlFormat, driveScope, redirectUri, clientId);
        RedirectUriListener listener = new RedirectUriListener() {
            @Override
            public boolean isAllowed(String location) {
                // A redirect is accepted only when its query carries code or error; any other
                // location is not passed to apply.
                return hasAuthResult(location);
            }

            @Override
            public void apply(String location) {
                final String finalLocation = location;
                // handleRedirect, and the token exchange inside it, is run through execute rather
                // than directly inside the listener callback.
                execute(new Runnable() {
                    @Override
                    public void run() {
                        handleRedirect(finalLocation);
                    }
                });
            }
        };

        openAuthorizationUrl(StorageType.GOOGLEDRIVE, authUrl, listener);
    }

    @Override
    public void authenticate(Request request) {
        // If no token has been obtained yet, accessToken is null and the header reads "Bearer
        // null".
        request.addHeader("Authorization", "Bearer " + accessToken);
    }

    @Override
    public void refreshAuth(CancellationToken token) {
        try {
            Request refreshRequest = new Request(HttpMethod.POST, tokenUrl());
            refreshRequest.addHeader("Host", "accounts.google.com");
            refreshRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("client_id", clientId);
            headers.put("client_secret", clientSecret);
            headers.put("grant_type", "refresh_token");
            headers.put("refresh_token", refreshToken);

            refreshRequest.setContent(new FormContent(headers));

            // A new CancellationToken is created, so the caller's token cannot cancel this
            // request; if the content is not a StringContent, the cast throws and the catch below
            // handles it.
            StringContent responseContent = (StringContent) getClient().send(refreshRequest, new CancellationToken()).getContent();

            TokenResponse result = Parsers.json.read(responseContent.getContentString(), TokenResponse.class);

            // Only the access token changes here; refreshToken keeps the value it already had.
            this.accessToken = result.getAccessToken();

            // A response that parses but has no access token leads to a new browser authorization
            // rather than an error.
            if (this.accessToken == null) {
                initialize(token);
            } else {
                listener.onAuthenticationRefreshed();
            }
        } catch (Exception ex) {
            // Any failure, whether network, cast or parse, is never thrown to the caller; it
            // restarts authorization instead.
            initialize(token);
        }
    }

    /**
     * Checks whether the redirect location carries an authorization code or an error.
     */
    final boolean hasAuthResult(String location) {
        Map<String, String> query = CertificateUtils.parseQuery(location);
        // For example, "?code=abc" gives true, while "?state=x" gives false.
        return query.containsKey("code") || query.containsKey("error");
    }

    final void handleRedirect(String location) {
        Map<String, String> query = CertificateUtils.parseQuery(location);
        // When both code and error are present, code takes precedence and the exchange goes ahead.
        if (query.containsKey("code"))
            exchangeCode(query.get("code"));
        else if (query.containsKey("error"))
            listener.onAuthenticationError(new InvalidInputException("error parameter found"));
    }

    /**
     * Exchanges the authentication code for the access and refresh token.
     */
    private void exchangeCode(String authCode) {
        try {
            Request request = new Request(HttpMethod.POST, tokenUrl());
            request.addHeader("Host", "accounts.google.com");
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("code", authCode);
            headers.put("client_id", clientId);
            headers.put("client_secret", clientSecret);
            headers.put("redirect_uri", redirectUri);
            headers.put("grant_type", "authorization_code");

            request.setContent(new FormContent(headers));

            StringContent responseContent = (StringContent) getClient().send(request, new CancellationToken()).getContent();

            TokenResponse result = Parsers.json.read(responseContent.getContentString(), TokenResponse.class);

            accessToken = result.getAccessToken();
            refreshToken = result.getRefreshToken();

            // Both tokens are required, so a response with an access token but no refresh token is
            // still reported as an error.
            if (accessToken == null || refreshToken == null) {
                listener.onAuthenticationError(new InvalidInputException("refresh or access token is null"));
            } else {
                listener.onAuthenticationSuccess();
            }
        } catch (Exception ex) {
            // Failures are passed to the listener instead of being thrown, because this code runs
            // through execute.
            listener.onAuthenticationError(ex);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, String> props = new HashMap<String, String>();
            props.put("storageType", StorageType.GOOGLEDRIVE.toString());
            // The token values are passed through Logger's helper instead of being written
            // directly.
            props.put("accessToken", Logger.obfuscate(accessToken));
            props.put("refreshToken", Logger.obfuscate(refreshToken));

            return Parsers.json.write(props);
        } catch (ParserException e) {
            // If writing JSON fails, the superclass string representation is returned instead.
            return super.toString();
        }
    }
}
