/*
 * Handles OAuth sign-in and token upkeep for a OneDrive for Business account. The
 * authorization-page flow starts in logout, which publishes the authorize URL and waits for a
 * redirect URL carrying "code" or "error". handleAuthResponse then exchanges the code for tokens
 * against the discovery resource, discovers the file service endpoint and its resource id,
 * refreshes the tokens for that resource, and selects a drive through fetchDriveId. login only
 * renews tokens with the stored refresh token and falls back to the authorization page on any
 * failure. The client id, secret and redirect URI come from the settings of the stored API
 * revision.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.network.HostMapping;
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
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.storages.implementation.onedrive2.model.ServiceInfo;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.f.e.l.model.ValueList;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.val;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OneDriveBusinessAccount extends OneDriveAccountBase {

	/**
	 * Each key is used both to look up the revision's settings map and as a form field name in
	 * token requests.
	 */
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String CLIENT_SECRET_KEY = "client_secret";
	public static final String REDIRECT_URI_KEY = "redirect_uri";

	/**
	 * Resource named when the first code is exchanged, before the file service's own resource id
	 * is known.
	 */
	private static final String DISCOVERY_URL = "https://api.office.com/discovery/";
	/**
	 * Format arguments are the client id and then the redirect URI, filled in by logout.
	 */
	private static final String AUTHORIZE_URL_FORMAT = "https://login.microsoftonline.com/common/oauth2/authorize?response_type=code" +
			"&client_id=%s" +
			"&redirect_uri=%s" +
			"&prompt=consent";

	/**
	 * Chooses which settings the client id, secret and redirect URI getters read; reset to the
	 * current revision whenever a new authorization starts.
	 */
	@JsonProperty("storageApiRevision")
	Revision storageApiRevision;

	/**
	 * Resource id of the file service, sent as "resource" on refreshes; null until discovery runs
	 * or a saved account is restored.
	 */
	@JsonProperty("serviceResourceId")
	volatile String serviceResourceId;

	/**
	 * File service base URL with "/me" removed; it also becomes the item provider's API base.
	 */
	@JsonProperty("serviceEndpointUri")
	volatile String serviceEndpointUri;

	/**
	 * Shared token endpoint for the code exchange and both refresh paths.
	 */
	private HttpUrl2 buildTokenEndpoint() {
		return HttpUrl2
				.create("https", "login.microsoftonline.com")
				.addPathSegments("common")
				.addPathSegments("oauth2")
				.addPathSegments("token");
	}

	/**
	 * A new account starts on the current API revision, with no tokens, endpoint or drive id.
	 */
	public OneDriveBusinessAccount() {

		this.storageApiRevision = Revision.getCurrentRevision();
	}

	/**
	 * Jackson restore of a saved account; the revision is taken as stored, so client settings are
	 * looked up under that revision rather than the current one.
	 */
	@JsonCreator
	OneDriveBusinessAccount(@JsonProperty("storageApiRevision") Revision storageApiRevision, @JsonProperty("driveId") String driveId, @JsonProperty("serviceResourceId") String serviceResourceId, @JsonProperty("serviceEndpointUri") String serviceEndpointUri, @JsonProperty("refreshToken") String refreshToken, @JsonProperty("accessToken") String accessToken) {
		super(driveId, refreshToken, accessToken);

		this.storageApiRevision = storageApiRevision;
		this.serviceResourceId = serviceResourceId;
		this.serviceEndpointUri = serviceEndpointUri;
	}

	/**
	 * Read from the settings of storageApiRevision on every call, so changing the revision changes
	 * the value returned.
	 */
	public String getClientId() {

		return ServiceFacade.getSettings(this.storageApiRevision).get(CLIENT_ID_KEY);
	}

	public String getClientSecret() {

		return ServiceFacade.getSettings(this.storageApiRevision).get(CLIENT_SECRET_KEY);
	}

	public String getRedirectUri() {

		return ServiceFacade.getSettings(this.storageApiRevision).get(REDIRECT_URI_KEY);
	}

	@Deprecated
	public void setStorageApiRevision(Revision revision) {

		this.storageApiRevision = revision;
	}

	@Override
	public StorageType getStorageType() {

		return StorageType.ONEDRIVE_BUSINESS;
	}

	@Override
	public CloudOperator getCloudService() {

		if (this.operator == null) {
			this.operator = new OneDriveBusinessItemProvider(this, this.serviceEndpointUri);
		}

		return this.operator;
	}

	@Override
	public void logout(CancelToken cancelToken) {

		// Reset before the URL is built, so the client id and redirect URI come from the current
		// revision's settings.
		this.storageApiRevision = Revision.getCurrentRevision();

		// open the authorization page and wait for its redirect
		final String url = String.format(AUTHORIZE_URL_FORMAT, this.getClientId(), this.getRedirectUri());
		this.publishNamedEvent(this.getStorageType(), HostMapping.map(url), new ValidationCallback() {

			@Override
			public boolean isAvailable(String url) {

				return isAuthResponse(url);
			}

			@Override
			public void onSelected(final String url) {

				runAsync(new Runnable() {

					@Override
					public void run() {

						handleAuthResponse(url);
					}
				});
			}
		});
	}

	@Override
	public synchronized void login(CancelToken cancelToken) {

		try {
			val request = new HttpRequest(HttpMethod.POST, this.buildTokenEndpoint());

			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put(CLIENT_ID_KEY, this.getClientId());
			postParams.put(CLIENT_SECRET_KEY, this.getClientSecret());
			postParams.put("refresh_token", this.refreshToken);
			postParams.put("grant_type", "refresh_token");
			postParams.put(REDIRECT_URI_KEY, this.getRedirectUri());
			postParams.put("resource", this.serviceResourceId);
			FormContent content = new FormContent(postParams);

			request.setAuthentication(content);

			val response = this.getClient().send(request, new CancelToken());
			final ResponseBody body = (ResponseBody) response.getBody();
			final TokenResponse tokenResponse = JsonMapper.JsonSerializer.read(body.getContentString(), TokenResponse.class);

			this.accessToken = tokenResponse.getAccessToken();

			if (tokenResponse.getRefreshToken() != null) {
				this.refreshToken = tokenResponse.getRefreshToken();
			}

			if (this.accessToken == null || this.refreshToken == null) {
				this.logout(cancelToken);
				return;
			}

			this.authCompletionListener.onAuthenticationSuccess();
		} catch (Exception e) {
			this.logout(cancelToken);
		}
	}

	/**
	 * True when the redirect URL carries an authorization code or an error, e.g. "...?code=abc" or
	 * "...?error=access_denied"; any other URL is ignored.
	 */
	final boolean isAuthResponse(final String url) {

		final Map<String, String> parameters = NetworkUtil.getUrlParameters(url);
		if (parameters.containsKey("code") // Authorization code
				|| parameters.containsKey("error")) {
			return true;
		}

		return false;
	}

	/**
	 * A "code" takes priority over "error" when both are present. With a known endpoint and
	 * resource, the code is exchanged directly for that resource and success is reported.
	 * Otherwise the full discovery chain runs, and a drive is fetched only if none is stored.
	 * Exceptions from any step go to onError.
	 */
	final void handleAuthResponse(final String url) {

		final Map<String, String> parameters = NetworkUtil.getUrlParameters(url);

		if (parameters.containsKey("code")) {
			// Init access key
			try {
				if (this.serviceEndpointUri != null && this.serviceResourceId != null) {
					// service endpoint already known
					this.exchangeCodeForToken(parameters.get("code"), this.serviceResourceId);
					this.authCompletionListener.onAuthenticationSuccess();
				} else {
					// Order matters: discovery needs a token for the discovery resource, and
					// refreshServiceTokens needs the serviceResourceId that discovery sets.
					this.exchangeCodeForToken(parameters.get("code"), DISCOVERY_URL);
					this.discoverServiceEndpoint();
					this.refreshServiceTokens();

					if (this.driveId == null) {
						// fetchDriveId reports the outcome itself through the completion listener.
						this.fetchDriveId(this.serviceEndpointUri);
					} else {
						this.authCompletionListener.onAuthenticationSuccess();
					}
				}
			} catch (Exception e) {
				this.authCompletionListener.onError(e);
			}

			return;
		}

		if (parameters.containsKey("error")) {
			// Failed to get access
			this.authCompletionListener.onError(new InvalidInputException("error parameter found"));
		}
	}

	private void discoverServiceEndpoint() throws Exception {

		val url = HttpUrl2.create("https", "api.office.com").addPathSegments("discovery").addPathSegments("v2.0").addPathSegments("me").addPathSegments("services");
		val request = new HttpRequest(HttpMethod.GET, url);
		this.authorizeRequest(request);
		val response = this.getClient().send(request, new CancelToken());

		final ResponseBody body = (ResponseBody) response.getBody();
		final ValueList valueList = JsonMapper.JsonSerializer.read(body.getContentString(), ValueList.class);
		for (ServiceInfo serviceInfo : valueList.getValue()) {
			if (serviceInfo.getCapability().equals("MyFiles")) {
				// File service
				if (serviceInfo.getServiceApiVersion().equals("v2.0")) {
					this.serviceEndpointUri = serviceInfo.getServiceEndpointUri().replace("/me", "");
					this.serviceResourceId = serviceInfo.getServiceResourceId();
				}
			}
		}

		this.onServiceEndpointResolved();

		if (this.serviceEndpointUri == null || this.serviceResourceId == null) {
			throw new IOException("No serviceEndpointUri or serviceResourceId found");
		}
	}

	/**
	 * Empty by default; called after discovery, with the endpoint fields already updated.
	 */
	protected void onServiceEndpointResolved() {

		// hook for subclasses
	}

	/**
	 * Posts the authorization code for the given resource and replaces both tokens. Both fields
	 * are assigned before the check, so when it throws IOException they hold whatever the reply
	 * contained, possibly null.
	 */
	private void exchangeCodeForToken(String code, String resourceId) throws Exception {

		val request = new HttpRequest(HttpMethod.POST, this.buildTokenEndpoint());

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("code", code);
		postParams.put(CLIENT_ID_KEY, this.getClientId());
		postParams.put(CLIENT_SECRET_KEY, this.getClientSecret());
		postParams.put("grant_type", "authorization_code");
		postParams.put(REDIRECT_URI_KEY, this.getRedirectUri());
		postParams.put("resource", resourceId);
		FormContent content = new FormContent(postParams);

		request.setAuthentication(content);

		final ResponseBody body = (ResponseBody) this.getClient().send(request, new CancelToken()).getBody();
		final TokenResponse tokenResponse = JsonMapper.JsonSerializer.read(body.getContentString(), TokenResponse.class);

		this.accessToken = tokenResponse.getAccessToken();
		this.refreshToken = tokenResponse.getRefreshToken();


		if (this.accessToken == null || this.refreshToken == null) {
			throw new IOException("No accessToken or refreshToken found");
		}
	}

	/**
	 * Unlike login, this replaces the refresh token unconditionally and throws instead of
	 * restarting authorization, so the caller's onError sees the failure. It is used right after
	 * discovery to get tokens for serviceResourceId.
	 */
	void refreshServiceTokens() throws Exception {

		val request = new HttpRequest(HttpMethod.POST, this.buildTokenEndpoint());

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put(CLIENT_ID_KEY, this.getClientId());
		postParams.put(CLIENT_SECRET_KEY, this.getClientSecret());
		postParams.put("refresh_token", this.refreshToken);
		postParams.put("grant_type", "refresh_token");
		postParams.put(REDIRECT_URI_KEY, this.getRedirectUri());
		postParams.put("resource", this.serviceResourceId);
		FormContent content = new FormContent(postParams);

		request.setAuthentication(content);

		final ResponseBody body = (ResponseBody) this.getClient().send(request, new CancelToken()).getBody();
		final TokenResponse tokenResponse = JsonMapper.JsonSerializer.read(body.getContentString(), TokenResponse.class);

		this.accessToken = tokenResponse.getAccessToken();
		this.refreshToken = tokenResponse.getRefreshToken();

		if (this.accessToken == null || this.refreshToken == null) {
			throw new IOException("No accessToken or refreshToken found");
		}
	}

	@Override
	public String toString() {

		try {
			final Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("storageType", this.getStorageType().toString());
			attributes.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
			attributes.put("accessToken", Logger.obfuscate(this.accessToken));
			attributes.put("refreshToken", Logger.obfuscate(this.refreshToken));
			attributes.put("driveId", this.driveId);
			attributes.put("serviceResourceId", this.serviceResourceId);
			attributes.put("serviceEndpointUri", this.serviceEndpointUri);

			return JsonMapper.JsonSerializer.serialize(attributes);
		} catch (final JsonException e) {
			return super.toString();
		}
	}
}
