/*
 * Holds the OAuth credentials and connection settings for one server and performs the token
 * refresh and revoke calls against its oauth endpoints. The constructor wires up a ServerCache
 * whose writes go through CacheUpdateBridge to the listener, and a ServerApi that calls back into
 * createHttpClient and addAuthHeader for every authenticated request. ServerApi calls
 * refreshAccessToken when a request comes back Unauthorized, and the new token pair is then
 * reported to the listener. The token fields are changed here without synchronization; the shown
 * caller runs refreshes inside ServerApi's lock.
 */
package com.zenrodor.java.server;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.c.e.keyserver.ErrorResponse;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.HttpClient;
import com.zenrodor.java.network.cache.CacheEntry;
import com.zenrodor.java.network.cache.HttpCache;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthSession {

	/**
	 * Sent as the refresh_token parameter when refreshing and as the token parameter when
	 * revoking; replaced on each successful refresh and set to null by a successful revoke.
	 */
	private String refreshToken;

	/**
	 * Read by addAuthHeader at the moment a header is added, so a refresh affects only headers
	 * added after it.
	 */
	private String accessToken;

	private String clientId;

	private String clientSecret;

	private String baseUrl;

	/**
	 * The constructor keeps the caller's array by reference, and the array is passed to
	 * CertificatePinning with allowedThumbprints each time a client is created.
	 */
	private String[] allowedHosts;

	private String[] allowedThumbprints;

	private String acceptLanguage;

	/**
	 * Passed to every client that createHttpClient builds, so all of this session's clients share
	 * one cache seeded from initialCacheState.
	 */
	private HttpCache cacheLayer;

	private ServerApi serverApi;

	/**
	 * Package-private so that CacheUpdateBridge can read it at write time; while it is null, token
	 * and cache notifications are skipped.
	 */
	SessionListener listener;

	/**
	 * This constructor sets the internal refreshToken.
	 * 
	 * @param refreshToken
	 *            refreshToken
	 * @param clientId
	 *            clientId
	 * @param clientSecret
	 *            clientSecret
	 * @param baseUrl
	 *            baseUrl
	 * @param allowedThumbprints
	 *            allowedThumbprints
	 * @param allowedHosts
	 *            allowedHosts
	 * @param acceptLanguage
	 *            acceptLanguage
	 */
	public OAuthSession(String refreshToken, String accessToken, String clientId, String clientSecret, String baseUrl, String[] allowedThumbprints, String[] allowedHosts, String clientState,
		ConcurrentHashMap<String, CacheEntry> initialCacheState, String acceptLanguage) {
		this.refreshToken = refreshToken;
		this.accessToken = accessToken;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.baseUrl = baseUrl;
		this.allowedHosts = allowedHosts;
		this.allowedThumbprints = allowedThumbprints;
		this.acceptLanguage = acceptLanguage;
		// The bridge only stores this reference and reads listener inside write, so cache writes
		// that happen before setListener is called are skipped rather than failing.
		this.cacheLayer = new ServerCache(CacheUpdateBridge.of(this), initialCacheState);
		// ServerApi gets this session so it can obtain clients and auth headers; clientState is
		// passed on to ServerApi and is not stored by the session.
		this.serverApi = new ServerApi(this, baseUrl, clientState, acceptLanguage);
	}

	/**
	 * Set the listener for session events.
	 * 
	 * @param listener
	 *            listener
	 */
	public void setListener(SessionListener listener) {
		this.listener = listener;
	}

	/**
	 * Get API for authenticated server.
	 * 
	 * @return API for authenticated server
	 */
	public ServerApi getServerApi() {
		return serverApi;
	}

	/**
	 * Returns an http client for the allowed hosts and thumbprints using the
	 * cache layer.
	 * 
	 * @return the client instance
	 */
	protected HttpClient createHttpClient() {
		// A new client is built on every call, and ServerApi may call this several times for one
		// request, each time with the same hosts, thumbprints and cache.
		return CertificatePinning.getInstance().createClient(allowedHosts, allowedThumbprints, cacheLayer);
	}

	/**
	 * Adds the 'Authorization' field to the given http request.
	 * 
	 * @param request
	 *            the http request
	 */
	public void addAuthHeader(HttpRequest request) {
		// StringBuilder appends a null accessToken as the text null, so after a successful
		// revokeToken this header reads Bearer null.
		request.addHeader("Authorization", new StringBuilder("Bearer ").append(accessToken).toString());
	}

	/**
	 * Get new access token.
	 * 
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws JsonException
	 *             JsonException
	 * @throws ServerException
	 *             ServerException
	 */
	public void refreshAccessToken(CancelToken cancelToken) throws CancelledException, NetworkException, JsonException, ServerException {
		// The path oauth/token is appended to baseUrl, and grant type, refresh token, client id
		// and client secret all go into the query string of a POST that has no body.
		HttpUrl2 loginUrl = HttpUrl2.parse(baseUrl).addPathSegments("oauth").addPathSegments("token").addQueryParameter("grant_type", "refresh_token").addQueryParameter("refresh_token", refreshToken)
			.addQueryParameter("client_id", clientId).addQueryParameter("client_secret", clientSecret);
		HttpRequest request = new HttpRequest(HttpMethod.POST, loginUrl);
		request.addHeader("Accept-Language", acceptLanguage);

		// Cancellation is checked both before and after the round trip, so a cancel that arrives
		// during the call still aborts before any token is replaced.
		cancelToken.throwIfCancelled();
		HttpResponse response = createHttpClient().execute(request, cancelToken);
		ResponseBody body = (ResponseBody) response.getBody();
		cancelToken.throwIfCancelled();

		// On 200 both tokens are replaced from the reply and then passed together to the listener.
		if (response.getStatusCode() == HttpStatus.OK) {
			// Parsed with JsonSerializer and not with ServerApi's ReferenceJsonMapper, so no $ref
			// resolution is applied to token replies.
			TokenResponse responseContent = JsonSerializer.instance.read(body.getContentString(), TokenResponse.class);
			this.refreshToken = responseContent.getRefreshToken();
			this.accessToken = responseContent.getAccessToken();
			if (listener != null) {
				listener.onTokenPairUpdated(accessToken, refreshToken);
			}
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			// A 404 reply is not parsed; the status name is used as both the error and the
			// description.
			throw new ServerException(response.getStatusCode(), HttpStatus.NotFound.name(), HttpStatus.NotFound.name());
		} else {
			// Every other status, including 401, is read as an ErrorResponse, so the body has to
			// be JSON for parse to succeed.
			Map<String, Object> responseContent = JsonSerializer.instance.parse(((ResponseBody) response.getBody()).getContentString());
			ErrorResponse errorResponse = new ErrorResponse(responseContent);
			throw new ServerException(response.getStatusCode(), errorResponse.getError(), errorResponse.getDescription(), errorResponse.getAdditionalInformation());
		}
	}

	/**
	 * Revoke tokens.
	 * 
	 * @param cancelToken
	 *            cancelToken to check and enable the cancelling of the execution
	 * @throws CancelledException
	 *             CancelledException
	 * @throws NetworkException
	 *             NetworkException
	 * @throws ServerException
	 *             ServerException
	 * @throws JsonException
	 *             JsonException
	 */
	public void revokeToken(CancelToken cancelToken) throws CancelledException, NetworkException, ServerException, JsonException {
		// Only the refresh token is sent for revocation, as the token parameter to oauth/revoke
		// along with the client credentials.
		HttpUrl2 logoutUrl = HttpUrl2.parse(baseUrl).addPathSegments("oauth").addPathSegments("revoke").addQueryParameter("token", refreshToken).addQueryParameter("client_id", clientId)
			.addQueryParameter("client_secret", clientSecret);
		HttpRequest request = new HttpRequest(HttpMethod.POST, logoutUrl);
		request.addHeader("Accept-Language", acceptLanguage);

		cancelToken.throwIfCancelled();
		HttpResponse response = createHttpClient().execute(request, cancelToken);
		cancelToken.throwIfCancelled();

		if (response.getStatusCode() == HttpStatus.OK) {
			// Only a 200 clears the local tokens, and the listener is not told about the cleared
			// pair.
			this.accessToken = null;
			this.refreshToken = null;
		} else if (response.getStatusCode() == HttpStatus.NotFound) {
			throw new ServerException(response.getStatusCode(), HttpStatus.NotFound.name(), HttpStatus.NotFound.name());
		} else {
			Map<String, Object> responseContent = JsonSerializer.instance.parse(((ResponseBody) response.getBody()).getContentString());
			ErrorResponse errorResponse = new ErrorResponse(responseContent);
			throw new ServerException(response.getStatusCode(), errorResponse.getError(), errorResponse.getDescription(), errorResponse.getAdditionalInformation());
		}
	}
}
