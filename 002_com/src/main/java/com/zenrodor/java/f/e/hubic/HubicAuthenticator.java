/*
 * Runs the OAuth flow against the hubiC API and keeps the resulting tokens for signing requests.
 * initialize opens the authorization page, and the redirect listener passes a URL carrying a code
 * to exchangeCodeForTokens on a background task. That method fetches bearer tokens and then
 * OpenStack storage credentials through loadOpenStackCredentials. refreshAuth reuses a stored
 * refresh token and falls back to initialize when anything fails or comes back null. The four
 * volatile token fields are written by these async paths and saved and restored through Jackson,
 * and authenticate picks the bearer or OpenStack token for each request by its host.
 */
package com.zenrodor.java.f.e.hubic;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.cloud.services.hubic.model.CredentialsResponse;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.common.encoding.Base64;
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

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HubicAuthenticator extends AbstractProvider {
    /**
     * Both values are read once, at class load, from ServiceLocator; they go into the
     * authorization URL and the Basic header of each token request.
     */
    private static final String clientId = ServiceLocator.getErrorCodes().getMember1();
    private static final String clientSecret = ServiceLocator.getErrorCodes().getMember2();

    private static final String SCOPES = "usage.r,account.r,getAllLinks.r,credentials.r,sponsorCode.r,activate.w,sponsored.r,links.drw";
    /**
     * String.format fills the slots in this order: client id, URL-encoded redirect URI, then
     * SCOPES, which is inserted without encoding.
     */
    private static final String AUTH_URL_TEMPLATE = "https://api.hubic.com/oauth/auth/?client_id=%s&redirect_uri=%s&scope=%s&response_type=code";
    /**
     * Sent URL-encoded inside the authorization URL, and as a plain form value named redirect_uri
     * in the code exchange.
     */
    private static final String REDIRECT_URI = "https://www.zenrodor.com/";

    /**
     * Built lazily by getProvider and left out of JSON, so a restored instance rebuilds it on
     * first use.
     */
    @JsonIgnore
    private CloudProvider operator;

    @JsonProperty("refreshToken")
    private volatile String refreshToken;
    @JsonProperty("accessToken")
    private volatile String accessToken;

    /**
     * Filled only by loadOpenStackCredentials. getProvider passes openStackBaseUrl to the operator
     * when it first builds it, so a later change to this field does not reach an operator that
     * already exists.
     */
    @JsonProperty("openStackAccessToken")
    private volatile String openStackAccessToken;
    @JsonProperty("openStackBaseUrl")
    private volatile String openStackBaseUrl;

    /**
     * Starts with every token null; they stay null until initialize finishes its flow.
     */
    public HubicAuthenticator() {
    }

    /**
     * Jackson restores a saved session through this constructor; any of the four keys missing from
     * the JSON arrives as null.
     */
    @JsonCreator
    private HubicAuthenticator(@JsonProperty("refreshToken") String refreshToken, @JsonProperty("accessToken") String accessToken, @JsonProperty("openStackAccessToken") String openStackAccessToken, @JsonProperty("openStackBaseUrl") String openStackBaseUrl) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.openStackAccessToken = openStackAccessToken;
        this.openStackBaseUrl = openStackBaseUrl;
    }

    /**
     * Chooses the header by host. A request to api.hubic.com gets Authorization: Bearer plus the
     * access token; any other host gets X-Auth-Token with the OpenStack token, plus a JSON Accept
     * header.
     */
    @Override
    public void authenticate(Request request) {
        try {
            URI uri = request.getResource().buildUri();
            if (!uri.getHost().equals("api.hubic.com")) {
                request.addHeader("X-Auth-Token", openStackAccessToken);
                request.addHeader("Accept", "application/json");
                return;
            }
        } catch (URISyntaxException e) {
            // fall back to the bearer token
        }

        request.addHeader("Authorization", "Bearer " + this.accessToken);
    }

    /**
     * Shared by the refresh and code-exchange calls, which both POST to the oauth/token path on
     * the API host.
     */
    private static UrlBuilder buildTokenUrl() {
        return UrlBuilder.create("https", "api.hubic.com")
                .addPathSegment("oauth").addPathSegment("token");
    }

    /**
     * Trades the stored refresh token for a new access token, sending the client credentials in a
     * Basic header. Success also needs fresh OpenStack credentials. If either token is null, the
     * credentials load fails, or anything throws, the interactive flow restarts through
     * initialize; no error is reported.
     */
    @Override
    public void refreshAuth(CancellationToken cancellationToken) {
        try {
            Request request = new Request(HttpMethod.POST, buildTokenUrl());
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");

            final String authString = clientId + ":" + clientSecret;
            // The header value is Base64 of id:secret. NO_WRAP keeps it on one line, since a line
            // break would split the header.
            final String encodedAuthString = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.NO_WRAP);
            request.addHeader("Authorization", "Basic " + encodedAuthString);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("refresh_token", this.refreshToken);
            parameters.put("grant_type", "refresh_token");
            request.setContent(new FormContent(parameters));

            // The cast expects the client to return StringContent; any other type throws, is
            // caught below, and leads to initialize.
            StringContent stringContent = (StringContent) this.getClient().execute(request, cancellationToken).getContent();
            TokenResponse tokenResponse = Parsers.json.read(stringContent.getContentString(), TokenResponse.class);
            this.accessToken = tokenResponse.getAccessToken();
            // The server may omit a new refresh token; the old one is then kept.
            if (tokenResponse.getRefreshToken() != null) {
                this.refreshToken = tokenResponse.getRefreshToken();
            }
            // Short-circuit order matters here: the credentials call runs only once both tokens
            // are present, because it sends the access token.
            if (this.accessToken == null || this.refreshToken == null || !loadOpenStackCredentials(cancellationToken)) {
                initialize(cancellationToken);
            } else {
                listener.onAuthenticationSuccess();
            }
        } catch (Exception e) {
            initialize(cancellationToken);
        }
    }

    /**
     * Hands the authorization URL and a listener to openAuthorizationUrl. The result arrives later
     * through the inherited listener, not as a return value. isAllowed accepts only redirects that
     * carry a result, and apply moves the token exchange off the calling thread through runAsync.
     */
    @Override
    public void initialize(CancellationToken cancellationToken) {
        try {
            String authUrl = String.format(AUTH_URL_TEMPLATE, clientId, URLEncoder.encode(REDIRECT_URI, "UTF-8"), SCOPES);
            openAuthorizationUrl(StorageType.HUBIC, authUrl, new RedirectUriListener() {
                @Override
                public boolean isAllowed(String redirectUrl) {
                    return hasAuthResult(redirectUrl);
                }

                @Override
                public void apply(String redirectUrl) {
                    runAsync(new Runnable() {
                        @Override
                        public void run() {
                            handleAuthCallback(redirectUrl, cancellationToken);
                        }
                    });
                }
            });
        } catch (UnsupportedEncodingException e) {
            listener.onError(e);
        }
    }

    /**
     * True when the redirect query has a code or an error key. For example, ?code=abc and
     * ?error=access_denied both match, while a bare redirect does not.
     */
    final boolean hasAuthResult(String redirectUrl) {
        Map<String, String> parameterMap = CertificateUtils.parseQueryParameters(redirectUrl);
        return parameterMap.containsKey("code") || parameterMap.containsKey("error");
    }

    /**
     * A URL with both keys takes the code branch. A URL with neither key notifies no listener, so
     * the flow stays pending.
     */
    final void handleAuthCallback(String redirectUrl, CancellationToken cancellationToken) {
        Map<String, String> parameterMap = CertificateUtils.parseQueryParameters(redirectUrl);
        if (parameterMap.containsKey("code")) {
            exchangeCodeForTokens(parameterMap.get("code"), cancellationToken);
        } else if (parameterMap.containsKey("error")) {
            listener.onError(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * Fetches the OpenStack token and endpoint using the current bearer token, and overwrites both
     * fields even when it then reports false. It returns false instead of throwing on any failure
     * or when either value is null, so both callers can fold it into their token checks.
     */
    private boolean loadOpenStackCredentials(CancellationToken cancellationToken) {
        try {
            UrlBuilder urlBuilder = UrlBuilder.create("https", "api.hubic.com")
                    .addPathSegment("1.0").addPathSegment("account").addPathSegment("credentials");
            Request request = new Request(HttpMethod.GET, urlBuilder);

            request.addHeader("Authorization", "Bearer " + this.accessToken);
            String responseJson = ((StringContent) this.getClient().execute(request, cancellationToken).getContent()).getContentString();
            CredentialsResponse credentialsResponse = Parsers.json.read(responseJson, CredentialsResponse.class);
            this.openStackAccessToken = credentialsResponse.getToken();
            this.openStackBaseUrl = credentialsResponse.getEndpoint();
            return this.openStackBaseUrl != null && this.openStackAccessToken != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Completes the first login by posting the authorization code with the same redirect URI and
     * Basic header that refresh uses. Unlike refreshAuth, a null token or a failure is reported to
     * the listener as an error instead of restarting the flow. The refresh token is replaced
     * outright, even with null.
     */
    private void exchangeCodeForTokens(String code, CancellationToken cancellationToken) {
        try {
            Request request = new Request(HttpMethod.POST, buildTokenUrl());
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");

            final String authString = clientId + ":" + clientSecret;
            final String encodedAuthString = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.NO_WRAP);
            request.addHeader("Authorization", "Basic " + encodedAuthString);

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("code", code);
            parameters.put("redirect_uri", REDIRECT_URI);
            parameters.put("grant_type", "authorization_code");
            request.setContent(new FormContent(parameters));

            StringContent stringContent = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
            TokenResponse tokenResponse = Parsers.json.read(stringContent.getContentString(), TokenResponse.class);
            this.accessToken = tokenResponse.getAccessToken();
            this.refreshToken = tokenResponse.getRefreshToken();
            if (this.accessToken == null || this.refreshToken == null || !loadOpenStackCredentials(cancellationToken)) {
                listener.onError(new InvalidInputException("refresh or access token is null"));
            } else {
                listener.onAuthenticationSuccess();
            }
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    // the tokens the HubicProvider hands to the operator that does the storage work

    String getRefreshToken() {
        return this.refreshToken;
    }

    String getAccessToken() {
        return this.accessToken;
    }

    String getOpenStackAccessToken() {
        return this.openStackAccessToken;
    }

    /**
     * Creates the operator on the first call and reuses it afterwards. It captures this
     * authenticator and the base URL as they are at that moment, so call it after credentials have
     * loaded.
     */
    @Override
    public CloudProvider getProvider() {
        if (this.operator == null) {
            this.operator = new HubicProvider(this, this.openStackBaseUrl);
        }

        return this.operator;
    }

    /**
     * Writes a JSON summary. The base URL goes in as is, while each of the three tokens passes
     * through the Logger helper first. If writing fails, it falls back to the superclass toString.
     */
    @Override
    public String toString() {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("storageType", StorageType.HUBIC.toString());
            map.put("accessToken", Logger.obfuscate(this.accessToken));
            map.put("refreshToken", Logger.obfuscate(this.refreshToken));
            map.put("openStackAccessToken", Logger.obfuscate(this.openStackAccessToken));
            map.put("openStackBaseUrl", this.openStackBaseUrl);

            return Parsers.json.write(map);
        } catch (ParserException e) {
            return super.toString();
        }
    }
}
