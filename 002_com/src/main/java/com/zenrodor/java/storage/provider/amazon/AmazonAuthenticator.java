/*
 * Runs the OAuth authorization-code flow for Amazon Cloud Drive and keeps the resulting tokens,
 * endpoint URLs and root id, all of which Jackson can write and restore. initialize builds the
 * authorization URL and hands a RedirectListener to requestAuthorization. A caught redirect
 * reaches handleRedirect, which chains exchangeCode, fetchEndpoints and fetchRootId; each step
 * starts only if the previous one produced non-null values, and the chain ends in listener.onError
 * or listener.onAuthenticationSuccess. authenticate puts the bearer token on each request, and
 * refreshAuth swaps the token pair, restarting authorization when that fails. getProvider hands
 * out a single AmazonOperator built from the stored URLs and root id.
 */
package com.zenrodor.java.storage.provider.amazon;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.UrlUtils;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.f.e.quota.EndpointResponse;
import com.zenrodor.java.quota.ItemListResponse;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Performs authentication against Amazon and maintains tokens
 */
public class AmazonAuthenticator extends AbstractProvider {

    /**
     * Consumer key obtained during registration
     */
    private static final String clientId = ServiceLocator.getRevokeUrls().getMember1();

    /**
     * Secret obtained during registration
     */
    private static final String clientSecret = ServiceLocator.getRevokeUrls().getMember2();

    /**
     * Redirect URL provided during registration
     */
    private static final String redirectUri = ServiceLocator.getRevokeUrls().getMember3();

    /**
     * Scopes for Amazon
     */
    private static final String scope = "clouddrive:read clouddrive:write";

    /**
     * Initial authorization URL for Amazon
     */
    private static final String authorizationUrlFormat = "https://www.amazon.com/ap/oa?client_id=%s&scope=%s&response_type=code&redirect_uri=%s";

    /**
     * The correct operator for this provider
     */
    @JsonIgnore
    private CloudProvider operator;

    /**
     * exchangeCode writes this field outside any synchronized method, so volatile is what makes
     * the new value visible to later readers such as authenticate.
     */
    @JsonProperty("accessToken")
    private volatile String accessToken;

    @JsonProperty("refreshToken")
    private volatile String refreshToken;

    /**
     * Base URL for node and quota requests. It stays null until fetchEndpoints succeeds, and
     * rootNodesRequest parses it, so fetchRootId must run after fetchEndpoints.
     */
    @JsonProperty("metadataUrl")
    private String metadataUrl;

    @JsonProperty("contentUrl")
    private String contentUrl;

    @JsonProperty("rootId")
    private String rootId;

    /**
     * Initializes a new instance of the {@link AmazonAuthenticator}
     */
    public AmazonAuthenticator() {
    }

    /**
     * Initializes a new instance of the {@link AmazonAuthenticator}
     *
     * @param accessToken The token used during requests
     * @param refreshToken The token used for refreshing the access token
     * @param metadataUrl The Amazon metadata URL
     * @param contentUrl The Amazon content URL
     * @param rootId The id of the root element
     */
    @JsonCreator
    private AmazonAuthenticator(@JsonProperty("accessToken") String accessToken, @JsonProperty("refreshToken") String refreshToken,
                               @JsonProperty("metadataUrl") String metadataUrl, @JsonProperty("contentUrl") String contentUrl, @JsonProperty("rootId") String rootId) {
        // Lets Jackson restore a saved session, so when all five values were stored no
        // authorization round trip is needed.
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.metadataUrl = metadataUrl;
        this.contentUrl = contentUrl;
        this.rootId = rootId;
    }

    /**
     * @return Url for requesting a token
     */
    private static UrlBuilder tokenRequest() {
        // Shared by exchangeCode and refreshAuth; the two requests differ only in the form fields
        // they post.
        return UrlBuilder.create("https", "api.amazon.com")
                .addPathSegment("auth")
                .addPathSegment("o2")
                .addPathSegment("token");
    }

    /**
     * @return Url for requesting the account endpoints
     */
    private static UrlBuilder endpointRequest() {
        // A fixed address, unlike the node requests, because this is the call that discovers
        // metadataUrl and contentUrl in the first place.
        return UrlBuilder.create("https", "drive.amazonaws.com")
                .addPathSegment("drive")
                .addPathSegment("v1")
                .addPathSegment("account")
                .addPathSegment("endpoint");
    }

    /**
     * @return Url for requesting root nodes
     */
    private UrlBuilder rootNodesRequest() {
        // The isRoot:true filter is set with addHeader on the builder. fetchRootId takes the first
        // node of the answer as the root.
        return UrlBuilder.parse(metadataUrl)
                .addPathSegment("nodes")
                .addHeader("filters", "isRoot:true");
    }

    @Override
    public CloudProvider getProvider() {
        // Built lazily and only once. The operator gets the values of metadataUrl, contentUrl and
        // rootId as they are at the first call, and the cached operator is never rebuilt, so this
        // should be called only after fetchRootId has set them.
        if (this.operator == null) {
            this.operator = new AmazonOperator(this, metadataUrl, contentUrl, rootId);
        }

        return this.operator;
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        // Every value is URL-encoded, so the space inside the scope "clouddrive:read
        // clouddrive:write" stays part of a single query value.
        String url = String.format(authorizationUrlFormat, UrlUtils.urlEncode(clientId), UrlUtils.urlEncode(scope), UrlUtils.urlEncode(redirectUri));
        // The result does not come back here. It arrives later through RedirectListener and the
        // listener callbacks.
        requestAuthorization(StorageType.AMAZONCLOUDDRIVE, url, new RedirectListener(this));
    }

    @Override
    public synchronized void authenticate(Request request) {
        // Synchronized with refreshAuth, so a request started during a refresh waits and then gets
        // the new token instead of the old one.
        request.addHeader("Authorization", "Bearer " + this.accessToken);
    }

    @Override
    public synchronized void refreshAuth(CancellationToken cancellationToken) {
        try {
            // Posts the stored refresh token as a form, with the client credentials in the body
            // rather than in a header.
            Request request = new Request(HttpMethod.POST, tokenRequest());

            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            Map<String, String> contentParams = new HashMap<String, String>();
            contentParams.put("client_id", clientId);
            contentParams.put("client_secret", clientSecret);
            contentParams.put("grant_type", "refresh_token");
            contentParams.put("refresh_token", this.refreshToken);
            request.setContent(new FormContent(contentParams));

            StringContent response = (StringContent) this.getClient().execute(request, cancellationToken).getContent();
            TokenResponse tokenResponse = Parsers.json.read(response.getContentString(), TokenResponse.class);

            this.accessToken = tokenResponse.getAccessToken();
            this.refreshToken = tokenResponse.getRefreshToken();
            // Both fields are overwritten before the check, even with null. If either token is
            // missing, the next refresh has nothing to use, so the interactive flow starts again.
            if (this.accessToken == null || this.refreshToken == null) {
                this.initialize(cancellationToken);
            } else {
                this.listener.onRefreshed();
            }
        } catch (Exception e) {
            // Any failure, whether from the network or from parsing, restarts authorization
            // instead of throwing to the caller.
            this.initialize(cancellationToken);
        }
    }

    /**
     * Checks whether the url is a redirect
     */
    final boolean isAuthRedirect(String url) {
        // A URL counts as the redirect as soon as its query has a code key or an error key; the
        // host and path are not looked at.
        Map<String, String> arguments = CertificateUtils.parseQueryString(url);

        return arguments.containsKey("code") || arguments.containsKey("error");
    }

    /**
     * Called when the oauth redirect is caught
     *
     * @param url The redirect url
     */
    final void handleRedirect(String url) {
        Map<String, String> arguments = CertificateUtils.parseQueryString(url);

        // code takes priority when both keys are present. A URL with neither key does nothing,
        // which isAuthRedirect rules out for URLs that pass through RedirectListener.
        if (arguments.containsKey("code")) {
            this.exchangeCode(arguments.get("code"));
        } else if (arguments.containsKey("error")) {
            listener.onError(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * Trades the one-time code for tokens. The redirect_uri sent here matches the one used in
     * initialize because both come from the same constant.
     */
    private void exchangeCode(String code) {
        try {
            Request request = new Request(HttpMethod.POST, tokenRequest());

            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            Map<String, String> contentParams = new HashMap<String, String>();
            contentParams.put("code", code);
            contentParams.put("client_id", clientId);
            contentParams.put("client_secret", clientSecret);
            contentParams.put("redirect_uri", redirectUri);
            contentParams.put("grant_type", "authorization_code");
            request.setContent(new FormContent(contentParams));

            // A new CancellationToken is used, so no caller can cancel the exchange; the same is
            // true of the two follow-up requests.
            StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
            TokenResponse tokenResponse  = Parsers.json.read(response.getContentString(), TokenResponse.class);

            this.accessToken = tokenResponse.getAccessToken();
            this.refreshToken = tokenResponse.getRefreshToken();
            // On success control moves on to fetchEndpoints. Errors go to the listener, never to
            // whoever called handleRedirect.
            if (this.accessToken == null || this.refreshToken == null) {
                listener.onError(new InvalidInputException("refresh or access token is null"));
            } else {
                fetchEndpoints();
            }
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * Fetches the endpoints for the metadata and content url and then the root id
     */
    private void fetchEndpoints() {
        try {
            Request request = new Request(HttpMethod.GET, endpointRequest());

            // Attaches the freshly set accessToken through authenticate, which also takes this
            // object's lock.
            this.authenticate(request);
            StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();

            EndpointResponse endpointResponse = Parsers.json.read(response.getContentString(), EndpointResponse.class);

            this.metadataUrl = endpointResponse.getMetadataUrl();
            this.contentUrl = endpointResponse.getContentUrl();
            // Both URLs are required: AmazonOperator uses metadataUrl for node and quota calls,
            // and contentUrl for uploads and downloads.
            if (this.metadataUrl == null || this.contentUrl == null) {
                listener.onError(new InvalidInputException("metadataUrl or contentUrl is null"));
            } else {
                this.fetchRootId();
            }
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * Finds out the root id of the drive and reports the authentication result
     */
    private void fetchRootId() {
        try {
            Request request = new Request(HttpMethod.GET, this.rootNodesRequest());

            this.authenticate(request);
            StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();

            ItemListResponse listResponse = Parsers.json.read(response.getContentString(), ItemListResponse.class);
            // Only the first returned node is used. An empty or missing list leaves rootId as it
            // was, which is null on a new login and leads to the error below.
            if(listResponse != null && listResponse.getData() != null && listResponse.getData().length > 0) {
                this.rootId = listResponse.getData()[0].getId();
            }

            // onAuthenticationSuccess is reached only once both tokens, both URLs and rootId have
            // all been set.
            if (this.rootId != null) {
                listener.onAuthenticationSuccess();
            } else {
                listener.onError(new InvalidInputException("rootId is null"));
            }
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    @Override
    public String toString() {
        // Builds a JSON map of the storage type, tokens, URLs and root id for logging; the tokens
        // pass through Logger before they go into the map.
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("storageType", StorageType.AMAZONCLOUDDRIVE.toString());
            parameters.put("accessToken", Logger.obfuscate(this.accessToken));
            parameters.put("refreshToken", Logger.obfuscate(this.refreshToken));
            parameters.put("metadataUrl", this.metadataUrl);
            parameters.put("contentUrl", this.contentUrl);
            parameters.put("rootId", this.rootId);

            return Parsers.json.write(parameters);
        } catch (com.zenrodor.java.serialization.ParserException ignored) {
            // If JSON writing fails, the default Object text is returned, so no ParserException
            // escapes toString.
            return super.toString();
        }
    }
}
