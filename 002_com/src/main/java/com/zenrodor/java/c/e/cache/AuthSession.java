/*
 * Holds the OAuth credentials and tokens for one key-server connection, and exchanges them with
 * the server's oauth/token and oauth/revoke endpoints. Each token call builds a POST url with
 * every parameter in the query string and sends it through an executor from createHttpClient. On
 * status OK it replaces or clears the stored tokens, and any other status becomes an
 * OAuthErrorException. The constructor creates one response cache, shared by every executor, whose
 * updates are forwarded to the listener. ServerClient gets this session, adds its bearer header
 * through addAuthHeader, and calls refreshTokens when a request returns 401.
 */
package com.zenrodor.java.c.e.cache;

import com.zenrodor.java.c.e.errors.OAuthErrorException;
import com.zenrodor.java.c.e.keyserver.ErrorResponse;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.ApiResponse;
import com.zenrodor.java.network.CacheStore;
import com.zenrodor.java.network.CacheUpdateListener;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.RequestExecutor;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mutable session state: the two tokens are rewritten by each successful token call and read again
 * at every use, so callers always see the latest values.
 */
public class AuthSession {
    
    // credentials and connection settings
    private String refreshToken;
    /**
     * Sent as the bearer token by addAuthHeader. The login and refresh calls set it, and
     * revokeToken sets it to null.
     */
    private String accessToken;
    private String clientId;
    private String clientSecret;
    private String baseUrl;
    /**
     * Passed unchanged, together with allowedThumbprints, to every executor created by
     * createHttpClient.
     */
    private String[] allowedHosts;
    private String[] allowedThumbprints;
    private String acceptLanguage;
    
    // response cache
    private CacheStore cacheStore;
    
    // server client
    private ServerClient serverClient;
    
    // listener
    SessionListener listener;
    
    /**
     * The parameter order puts allowedThumbprints before allowedHosts, the reverse of the field
     * order, so positional callers must match it. clientState is not kept here; it is handed only
     * to ServerClient.
     */
    public AuthSession(String refreshToken,
                       String accessToken,
                       String clientId,
                       String clientSecret,
                       String baseUrl,
                       String[] allowedThumbprints,
                       String[] allowedHosts,
                       String clientState,
                       ConcurrentHashMap<String, ApiResponse> initialCacheData,
                       String acceptLanguage) {
        
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.baseUrl = baseUrl;
        this.allowedHosts = allowedHosts;
        this.allowedThumbprints = allowedThumbprints;
        this.acceptLanguage = acceptLanguage;
        
        // The anonymous callback reads the listener field at each update rather than at
        // construction, so a listener set later through setListener still receives cache changes;
        // initialCacheData seeds the cache.
        this.cacheStore = new ResponseCache(new CacheUpdateListener() {
            @Override
            public void update(ConcurrentHashMap<String, ApiResponse> entries) {
                if (listener != null) {
                    listener.onEntriesUpdated(entries);
                }
            }
        }, initialCacheData);
        
        // ServerClient keeps this session and uses it for its executors, its bearer header and the
        // token refresh it does on a 401.
        this.serverClient = new ServerClient(this, baseUrl, clientState, acceptLanguage);
    }
    
    public void setListener(SessionListener listener) {
        this.listener = listener;
    }
    
    public ServerClient getServerClient() {
        return this.serverClient;
    }
    
    /**
     * Builds a fresh executor on each call from the NetworkManager instance, always with the same
     * host and thumbprint lists and this session's single cacheStore.
     */
    protected RequestExecutor createHttpClient() {
        return NetworkManager.getInstance().createExecutor(this.allowedHosts, this.allowedThumbprints, this.cacheStore);
    }
    
    /**
     * Reads accessToken at call time, so after refreshTokens the header must be added again to
     * carry the new token, as ServerClient's retry does.
     */
    public void addAuthHeader(Request request) {
        request.addHeader("Authorization", "Bearer " + this.accessToken);
    }
    
    /**
     * Uses the password grant; bcDevice and bcHwid go to the server as the bc_device and bc_hwid
     * query parameters.
     */
    public void loginWithPassword(String username, String password, String bcDevice, String bcHwid, CancellationToken cancelToken) throws CancelledException, NetworkException, ParserException, OAuthErrorException {
        UrlBuilder url = UrlBuilder.parse(this.baseUrl)
                .addPathSegment("oauth")
                .addPathSegment("token")
                .addQueryParameter("grant_type", "password")
                .addQueryParameter("username", username)
                .addQueryParameter("password", password)
                .addQueryParameter("bc_device", bcDevice)
                .addQueryParameter("bc_hwid", bcHwid)
                .addQueryParameter("client_id", this.clientId)
                .addQueryParameter("client_secret", this.clientSecret);
        
        Request request = new Request(HttpMethod.POST, url);
        request.addHeader("Accept-Language", this.acceptLanguage);
        
        // Checked before sending, so a token that is already cancelled sends no request.
        cancelToken.throwIfCancelled();
        HttpExchange exchange = this.createHttpClient().executeWithBody(request, cancelToken);
        
        // The body is cast to StringContent before the status is inspected, so the response
        // content must be string content on every status.
        StringContent content = (StringContent) exchange.getContent();
        
        // Checked again after the response arrives, so a cancellation during the request discards
        // the result without touching the stored tokens.
        cancelToken.throwIfCancelled();
        if (exchange.getStatusCode() == HttpStatus.OK) {
            TokenResponse tokenResponse = Parsers.json.read(content.getContentString(), TokenResponse.class);
            this.refreshToken = tokenResponse.getRefreshToken();
            this.accessToken = tokenResponse.getAccessToken();

            // The listener is given the new tokens first and then the username, and only when one
            // is set.
            if (this.listener != null) {
                this.listener.onTokensChanged(this.accessToken, this.refreshToken);
                this.listener.onUserLogin(username);
            }
        } else if(exchange.getStatusCode() == HttpStatus.NotFound) {
            // A 404 is reported without reading the body, using the status name as both error and
            // description.
            throw new OAuthErrorException(exchange.getStatusCode(),
                    HttpStatus.NotFound.name(),
                    HttpStatus.NotFound.name());
        } else {
            // Every status other than OK and 404 has its body parsed as a JSON dictionary, and the
            // ErrorResponse fields become the exception's error, description and additional
            // information.
            Map<String, Object> parsedDict = Parsers.json.readDictionaryFromString(((StringContent)exchange.getContent()).getContentString());
            ErrorResponse errorResponse = new ErrorResponse(parsedDict);
            throw new OAuthErrorException(exchange.getStatusCode(),
                    errorResponse.getError(),
                    errorResponse.getDescription(),
                    errorResponse.getAdditionalInformation());
        }
    }
    
    /**
     * Uses the client_credentials grant with response_type=token, and sends no user credentials.
     */
    public void loginWithClientCredentials(CancellationToken cancelToken) throws CancelledException, NetworkException, ParserException, OAuthErrorException {
        UrlBuilder url = UrlBuilder.parse(this.baseUrl)
                .addPathSegment("oauth")
                .addPathSegment("token")
                .addQueryParameter("grant_type", "client_credentials")
                .addQueryParameter("response_type", "token")
                .addQueryParameter("client_id", this.clientId)
                .addQueryParameter("client_secret", this.clientSecret);
        
        Request request = new Request(HttpMethod.POST, url);
        request.addHeader("Accept-Language", this.acceptLanguage);
        
        cancelToken.throwIfCancelled();
        HttpExchange exchange = this.createHttpClient().executeWithBody(request, cancelToken);
        
        StringContent content = (StringContent) exchange.getContent();
        
        cancelToken.throwIfCancelled();
        if (exchange.getStatusCode() == HttpStatus.OK) {
            TokenResponse tokenResponse = Parsers.json.read(content.getContentString(), TokenResponse.class);
            // Unlike the other token calls, success here overwrites both tokens without notifying
            // the listener, so onTokensChanged never sees these values.
            this.refreshToken = tokenResponse.getRefreshToken();
            this.accessToken = tokenResponse.getAccessToken();
        } else if(exchange.getStatusCode() == HttpStatus.NotFound) {
            throw new OAuthErrorException(exchange.getStatusCode(),
                    HttpStatus.NotFound.name(),
                    HttpStatus.NotFound.name());
        } else {
            Map<String, Object> parsedDict = Parsers.json.readDictionaryFromString(((StringContent)exchange.getContent()).getContentString());
            ErrorResponse errorResponse = new ErrorResponse(parsedDict);
            throw new OAuthErrorException(exchange.getStatusCode(),
                    errorResponse.getError(),
                    errorResponse.getDescription(),
                    errorResponse.getAdditionalInformation());
        }
    }
    
    /**
     * Trades the current refreshToken for a new pair. ServerClient calls this while holding its
     * lock when a request returns 401, then resends that request once.
     */
    public void refreshTokens(CancellationToken cancelToken) throws CancelledException, NetworkException, ParserException, OAuthErrorException {
        UrlBuilder url = UrlBuilder.parse(this.baseUrl)
                .addPathSegment("oauth")
                .addPathSegment("token")
                .addQueryParameter("grant_type", "refresh_token")
                .addQueryParameter("refresh_token", this.refreshToken)
                .addQueryParameter("client_id", this.clientId)
                .addQueryParameter("client_secret", this.clientSecret);
        
        Request request = new Request(HttpMethod.POST, url);
        request.addHeader("Accept-Language", this.acceptLanguage);
        
        cancelToken.throwIfCancelled();
        HttpExchange exchange = this.createHttpClient().executeWithBody(request, cancelToken);
        
        StringContent content = (StringContent) exchange.getContent();
        
        cancelToken.throwIfCancelled();
        if(exchange.getStatusCode() == HttpStatus.OK) {
            TokenResponse tokenResponse = Parsers.json.read(content.getContentString(), TokenResponse.class);
            // The refresh token is replaced as well, and the listener is told, so that any stored
            // copy stays current for the next refresh.
            this.refreshToken = tokenResponse.getRefreshToken();
            this.accessToken = tokenResponse.getAccessToken();

            if (this.listener != null) {
                this.listener.onTokensChanged(this.accessToken, this.refreshToken);
            }
        } else if(exchange.getStatusCode() == HttpStatus.NotFound) {
            throw new OAuthErrorException(exchange.getStatusCode(),
                    HttpStatus.NotFound.name(),
                    HttpStatus.NotFound.name());
        } else {
            Map<String, Object> parsedDict = Parsers.json.readDictionaryFromString(((StringContent)exchange.getContent()).getContentString());
            ErrorResponse errorResponse = new ErrorResponse(parsedDict);
            throw new OAuthErrorException(exchange.getStatusCode(),
                    errorResponse.getError(),
                    errorResponse.getDescription(),
                    errorResponse.getAdditionalInformation());
        }
    }
    
    /**
     * Sends the stored refreshToken as the token parameter. The body is read only on the error
     * paths.
     */
    public void revokeToken(CancellationToken cancelToken) throws CancelledException, NetworkException, OAuthErrorException, ParserException {
        UrlBuilder url = UrlBuilder.parse(this.baseUrl)
                .addPathSegment("oauth")
                .addPathSegment("revoke")
                .addQueryParameter("token", this.refreshToken)
                .addQueryParameter("client_id", this.clientId)
                .addQueryParameter("client_secret", this.clientSecret);
        
        Request request = new Request(HttpMethod.POST, url);
        request.addHeader("Accept-Language", this.acceptLanguage);
        
        cancelToken.throwIfCancelled();
        HttpExchange exchange = this.createHttpClient().executeWithBody(request, cancelToken);
        
        cancelToken.throwIfCancelled();
        if(exchange.getStatusCode() == HttpStatus.OK) {
            // Both tokens are cleared locally only after the server answers OK, and no listener
            // callback reports this.
            this.accessToken = null;
            this.refreshToken = null;
        } else if(exchange.getStatusCode() == HttpStatus.NotFound) {
            throw new OAuthErrorException(exchange.getStatusCode(),
                    HttpStatus.NotFound.name(),
                    HttpStatus.NotFound.name());
        } else {
            Map<String, Object> parsedDict = Parsers.json.readDictionaryFromString(((StringContent)exchange.getContent()).getContentString());
            ErrorResponse errorResponse = new ErrorResponse(parsedDict);
            throw new OAuthErrorException(exchange.getStatusCode(),
                    errorResponse.getError(),
                    errorResponse.getDescription(),
                    errorResponse.getAdditionalInformation());
        }
    }
}
