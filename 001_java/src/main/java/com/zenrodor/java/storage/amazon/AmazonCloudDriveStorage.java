/*
 * Holds the login state for an Amazon Cloud Drive account and turns it into a CloudOperator: the
 * tokens, the metadata and content base URLs, and the root node id. Jackson saves and restores
 * this state. Interactive sign-in begins in logout, which publishes an authorization URL together
 * with a callback. When a redirect carrying a code or error is selected, processRedirect runs
 * asynchronously and chains exchangeCode, then fetchEndpoints, then fetchRootId. Each step runs
 * only if the previous one succeeded, and the outcome is reported through authCompletionListener.
 * login instead refreshes the tokens and falls back to the interactive flow on any failure. The
 * client id, secret and redirect URI are looked up for the stored revision.
 */
package com.zenrodor.java.storage.amazon;

import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.f.e.quota.EndpointResponse;
import com.zenrodor.java.f.e.quota.NodesResponse;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class AmazonCloudDriveStorage extends Authenticator {
	/**
	 * These keys name entries in the credential map and are also used as form parameter names in
	 * token requests.
	 */
	public final static String CLIENT_ID = "client_id";
	public final static String CLIENT_SECRET = "client_secret";
	public final static String REDIRECT_URI = "redirect_uri";

	private final static String SCOPE = "clouddrive:read clouddrive:write";

	/**
	 * logout fills the three %s placeholders in this order: client id, redirect URI, scope.
	 */
	private final static String AUTHORIZE_URL_FORMAT = "https://www.amazon.com/ap/oa?response_type=code&client_id=%s&redirect_uri=%s&scope=%s";

	/**
	 * Not serialized; getCloudService rebuilds it on first use after construction or restore.
	 */
	@JsonIgnore
	private CloudOperator operator;

	/**
	 * Selects which credential set getClientId, getClientSecret and getRedirectUri read.
	 */
	@JsonProperty("storageApiRevision")
	private Revision storageApiRevision;

	/**
	 * Volatile because processRedirect writes the token on another thread, while authorizeRequest
	 * and login read or write it under the object lock.
	 */
	@JsonProperty("accessToken")
	private volatile String accessToken;

	@JsonProperty("refreshToken")
	private volatile String refreshToken;

	/**
	 * Set by fetchEndpoints; buildRootNodesUrl requires it to be filled before it is used.
	 */
	@JsonProperty("metadataUrl")
	private String metadataUrl;

	@JsonProperty("contentUrl")
	private String contentUrl;

	@JsonProperty("rootId")
	private String rootId;

	/**
	 * The same token endpoint serves both the refresh grant in login and the code grant in
	 * exchangeCode.
	 */
	private static HttpUrl2 buildTokenUrl() {
		return HttpUrl2.create("https", "api.amazon.com").addPathSegments("auth").addPathSegments("o2").addPathSegments("token");
	}

	private static HttpUrl2 buildAccountEndpointUrl() {
		return HttpUrl2.create("https", "drive.amazonaws.com").addPathSegments("drive").addPathSegments("v1").addPathSegments("account").addPathSegments("endpoint");
	}

	/**
	 * Filters the node listing to the root node; fetchRootId reads the id from the first result.
	 */
	private HttpUrl2 buildRootNodesUrl() {
		return HttpUrl2.parse(metadataUrl).addPathSegments("nodes").addQueryParameter("filters", "isRoot:true");
	}

	/**
	 * A new instance starts at the current revision with no tokens, URLs or root id; the
	 * interactive flow fills them in.
	 */
	public AmazonCloudDriveStorage() {
		this.storageApiRevision = Revision.getCurrentRevision();
	}

	/**
	 * Restores saved state. The operator stays null until getCloudService is called.
	 */
	@JsonCreator
	private AmazonCloudDriveStorage(@JsonProperty("storageApiRevision") Revision storageApiRevision, @JsonProperty("accessToken") String accessToken, @JsonProperty("refreshToken") String refreshToken, @JsonProperty("metadataUrl") String metadataUrl, @JsonProperty("contentUrl") String contentUrl, @JsonProperty("rootId") String rootId) {
		this.storageApiRevision = storageApiRevision;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.metadataUrl = metadataUrl;
		this.contentUrl = contentUrl;
		this.rootId = rootId;
	}

	@Deprecated
	public void setStorageApiRevision(Revision storageApiRevision) {
		this.storageApiRevision = storageApiRevision;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CloudOperator getCloudService() {
		// Created once and then cached. It receives the URL and root id strings held at that
		// moment, so later changes to those fields do not reach an operator that already exists.
		if (this.operator == null) {
			this.operator = new AmazonCloudDrive(this, metadataUrl, contentUrl, rootId);
		}

		return this.operator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logout(CancelToken cancelToken) {
		// Resets the revision so the authorization URL and the later code exchange use the current
		// credential set.
		storageApiRevision = Revision.getCurrentRevision();
		String url = String.format(AUTHORIZE_URL_FORMAT, NetworkUtil.urlEncode(getClientId()), NetworkUtil.urlEncode(getRedirectUri()), NetworkUtil.urlEncode(SCOPE));
		publishNamedEvent(StorageType.AMAZONCLOUDDRIVE, HostMapping.map(url), new ValidationCallback() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean isAvailable(String url) {
				// A URL counts as the final redirect only once it carries a code or an error
				// parameter.
				return hasAuthParameters(url);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSelected(String url) {
				// Runs the multi-request chain off the caller's thread; its results reach
				// authCompletionListener, not the caller.
				runAsync(() -> {
					processRedirect(url);
				});
			};
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void authorizeRequest(HttpRequest request) {
		// Synchronized with login, so a request being authorized waits for a token refresh in
		// progress and then picks up the new access token.
		request.addHeader("Authorization", "Bearer " + accessToken);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void login(CancelToken cancelToken) {
		// refresh the tokens; any failure restarts the interactive authorization
		try {
			// Refresh-token grant; the client credentials travel as form fields.
			HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUrl());

			Map<String, String> params = new HashMap<>();
			params.put(CLIENT_ID, getClientId());
			params.put(CLIENT_SECRET, getClientSecret());
			params.put("grant_type", "refresh_token");
			params.put("refresh_token", refreshToken);
			request.setAuthentication(new FormContent(params));

			// The request runs with a fresh CancelToken; the cancelToken argument is only passed
			// on to logout.
			ResponseBody responseBody = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
			TokenResponse tokenResponse = JsonSerializer.INSTANCE.read(responseBody.getContentString(), TokenResponse.class);

			this.accessToken = tokenResponse.getAccessToken();
			this.refreshToken = tokenResponse.getRefreshToken();

			// Both tokens are replaced from the response. If either comes back null, the stored
			// state cannot be used and interactive authorization restarts.
			if (accessToken == null || refreshToken == null) {
				logout(cancelToken);
			} else {
				authCompletionListener.onTokenRefreshed();
			}
		} catch (Exception exception) {
			// Any failure here, whether network, HTTP or JSON parsing, also restarts interactive
			// authorization instead of propagating.
			logout(cancelToken);
		}
	}

	final boolean hasAuthParameters(String url) {
		Map<String, String> parameters = NetworkUtil.getUrlParameters(url);

		// For example, a URL ending in ?code=abc or ?error=x matches, while one with only state
		// parameters does not.
		if (parameters.containsKey("code") || parameters.containsKey("error")) {
			return true;
		}

		return false;
	}

	final void processRedirect(String url) {
		Map<String, String> parameters = NetworkUtil.getUrlParameters(url);

		// The code parameter wins if both code and error are present; the error branch is then
		// skipped.
		if (parameters.containsKey("code")) {
			exchangeCode(parameters.get("code"));
			return;
		}

		// If the URL has neither parameter, the method returns without calling the listener.
		if (parameters.containsKey("error")) {
			String error = "error parameter found";
			authCompletionListener.onAuthenticationFailure(new InvalidInputException(error));
		}
	}

	/**
	 * First step of the chain: it trades the one-time code for tokens, and on success goes on to
	 * fetchEndpoints. Every exception is caught and handed to onAuthenticationFailure.
	 */
	private void exchangeCode(String code) {
		try {
			HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUrl());

			Map<String, String> params = new HashMap<>();
			params.put("code", code);
			params.put(CLIENT_ID, getClientId());
			params.put(CLIENT_SECRET, getClientSecret());
			params.put(REDIRECT_URI, getRedirectUri());
			params.put("grant_type", "authorization_code");
			request.setAuthentication(new FormContent(params));

			ResponseBody responseBody = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
			TokenResponse tokenResponse = JsonSerializer.INSTANCE.read(responseBody.getContentString(), TokenResponse.class);

			this.accessToken = tokenResponse.getAccessToken();
			this.refreshToken = tokenResponse.getRefreshToken();

			if (accessToken == null || refreshToken == null) {
				String error = "refresh or access token is null";
				authCompletionListener.onAuthenticationFailure(new InvalidInputException(error));
			} else {
				fetchEndpoints();
			}
		} catch (Exception exception) {
			authCompletionListener.onAuthenticationFailure(exception);
		}
	}

	/**
	 * Uses the new access token via authorizeRequest to learn the account's base URLs, then
	 * continues to fetchRootId only if both URLs are present.
	 */
	private void fetchEndpoints() {
		try {
			HttpRequest request = new HttpRequest(HttpMethod.GET, buildAccountEndpointUrl());
			authorizeRequest(request);
			ResponseBody responseBody = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
			EndpointResponse endpointResponse = JsonSerializer.INSTANCE.read(responseBody.getContentString(), EndpointResponse.class);
			this.metadataUrl = endpointResponse.getMetadataUrl();
			this.contentUrl = endpointResponse.getContentUrl();

			if (metadataUrl == null || contentUrl == null) {
				String error = "metadataUrl or contentUrl is null";
				authCompletionListener.onAuthenticationFailure(new InvalidInputException(error));
			} else {
				fetchRootId();
			}
		} catch (Exception exception) {
			authCompletionListener.onAuthenticationFailure(exception);
		}
	}

	private void fetchRootId() {
		try {
			HttpRequest request = new HttpRequest(HttpMethod.GET, buildRootNodesUrl());
			authorizeRequest(request);
			ResponseBody responseBody = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
			NodesResponse nodesResponse = JsonSerializer.INSTANCE.read(responseBody.getContentString(), NodesResponse.class);

			// If the result list is null or empty, rootId keeps its earlier value, which can be
			// one restored by deserialization.
			if (nodesResponse != null && nodesResponse.getData() != null && nodesResponse.getData().length > 0) {
				rootId = nodesResponse.getData()[0].getId();
			}

			if (rootId == null) {
				String error = "rootId is null";
				authCompletionListener.onAuthenticationFailure(new InvalidInputException(error));
			} else {
				// Success is reported only once tokens, both URLs and the root id are all set.
				authCompletionListener.onAuthenticationSuccess();
			}
		} catch (Exception exception) {
			authCompletionListener.onAuthenticationFailure(exception);
		}
	}

	private String getClientId() {
		// The credentials are looked up again on every call, so a change to storageApiRevision
		// takes effect at once.
		return ServiceFacade.getEndpointsM(storageApiRevision).get(CLIENT_ID);
	}

	private String getClientSecret() {
		return ServiceFacade.getEndpointsM(storageApiRevision).get(CLIENT_SECRET);
	}

	private String getRedirectUri() {
		return ServiceFacade.getEndpointsM(storageApiRevision).get(REDIRECT_URI);
	}

	@Override
	public String toString() {
		// Serializes the state as JSON, passing the tokens through a Logger helper instead of
		// writing them raw. It falls back to Object.toString if serialization throws
		// JsonException.
		try {
			Map<String, String> values = new HashMap<>();
			values.put("storageType", StorageType.AMAZONCLOUDDRIVE.toString());
			values.put("storageApiRevision", String.valueOf(storageApiRevision.asId()));
			values.put("accessToken", Logger.obfuscate(accessToken));
			values.put("refreshToken", Logger.obfuscate(refreshToken));
			values.put("metadataUrl", metadataUrl);
			values.put("contentUrl", contentUrl);
			values.put("rootId", rootId);

			return JsonSerializer.INSTANCE.toJson(values);
		} catch (JsonException exception) {
			return super.toString();
		}
	}
}
