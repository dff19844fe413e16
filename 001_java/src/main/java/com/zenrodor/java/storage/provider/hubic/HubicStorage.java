/*
 * Holds the OAuth and OpenStack credentials for one account and signs outgoing requests with them.
 * Interactive sign-in starts in logout, which publishes an authorization URL. The chosen redirect
 * reaches handleRedirect through AuthRunnable. exchangeCode then trades the code for access and
 * refresh tokens, and fetchOpenStackToken gets the storage token and endpoint. login instead
 * refreshes with the stored refresh token and falls back to logout on any failure. Tokens are
 * volatile and JSON-serialized, and the operator is built lazily from the storage endpoint.
 */
package com.zenrodor.java.storage.provider.hubic;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.storage.provider.hubic.OpenStackCredentials;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HubicStorage extends Authenticator {

	// server informations
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String CLIENT_SECRET_KEY = "client_secret";
	public static final String REDIRECT_URI_KEY = "redirect_uri";
	private static final String SCOPES = "usage.r,account.r,getAllLinks.r,credentials.r,sponsorCode.r,activate.w,sponsored.r,links.drw";
    /**
     * logout fills these placeholders with the client id, the URL-encoded redirect URI and SCOPES,
     * in that order.
     */
    private static final String AUTH_URL_FORMAT = "https://api.hubic.com/oauth/auth/?response_type=code" + "&client_id=%s&redirect_uri=%s&scope=%s";

	// service related properties
	@JsonIgnore
	private CloudOperator operator;
	/**
	 * Selects the configuration set that the client id, secret and redirect URI are read from.
	 * logout resets it to the current revision.
	 */
	@JsonProperty("storageApiRevision")
	private Revision storageApiRevision;
	/**
	 * The token fields are written by login, exchangeCode and fetchOpenStackToken, including from
	 * the AuthRunnable path. They are volatile so that threads calling authorizeRequest see each
	 * new value.
	 */
	@JsonProperty("refreshToken")
	private volatile String refreshToken;
	@JsonProperty("accessToken")
	private volatile String accessToken;
	@JsonProperty("openStackAccessToken")
	private volatile String openStackAccessToken;
	@JsonProperty("openStackBaseUrl")
	private volatile String openStackBaseUrl;

	/**
	 * Both token requests, the refresh in login and the code exchange, post to this same
	 * oauth/token path.
	 */
	private static HttpUrl2 buildTokenUrl() {
		return HttpUrl2.create("https", "api.hubic.com")
				.addPathSegments("oauth")
				.addPathSegments("token");
	}

	/**
	 * Initializes a new {@link HubicStorage}.
	 */
	public HubicStorage() {
		// A new instance uses the current revision, while a deserialized one keeps its stored
		// revision through the JsonCreator constructor.
		this.storageApiRevision = Revision.getCurrentRevision();
	}

	/**
	 * Initializes a new {@link HubicStorage}.
	 *
	 * @param storageApiRevision   The storage api revision.
	 * @param refreshToken         The refresh token.
	 * @param accessToken          The access token.
	 * @param openStackAccessToken The OpenStack access token.
	 * @param openStackBaseUrl     The OpenStack base url.
	 */
	@JsonCreator
	private HubicStorage(
			@JsonProperty("storageApiRevision") Revision storageApiRevision,
			@JsonProperty("refreshToken") String refreshToken,
			@JsonProperty("accessToken") String accessToken,
			@JsonProperty("openStackAccessToken") String openStackAccessToken,
			@JsonProperty("openStackBaseUrl") String openStackBaseUrl) {
		this.storageApiRevision = storageApiRevision;
		this.refreshToken = refreshToken;
		this.accessToken = accessToken;
		this.openStackAccessToken = openStackAccessToken;
		this.openStackBaseUrl = openStackBaseUrl;
	}

	/**
	 * Creates a {@link HubicStorage} for an account whose tokens are already known.
	 */
	public static HubicStorage withTokens(String refreshToken, String accessToken, String openStackAccessToken, String openStackBaseUrl) {
		return new HubicStorage(Revision.getCurrentRevision(), refreshToken, accessToken, openStackAccessToken, openStackBaseUrl);
	}

	/**
	 * Sets the storage api revision.
	 *
	 * @param storageApiRevision The storage api revision.
	 */
	@Deprecated
	public void setStorageApiRevision(Revision storageApiRevision) {
		this.storageApiRevision = storageApiRevision;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void authorizeRequest(HttpRequest request) {
		// Requests to the OAuth API host carry the bearer access token. Any other host is treated
		// as the OpenStack storage endpoint and gets the OpenStack token instead.
		if (request.getUrl().toUri().getHost().equals("api.hubic.com")) {
			request.addHeader("Authorization", "Bearer " + this.accessToken);
		} else {
			request.addHeader("X-Auth-Token", this.openStackAccessToken);
			request.addHeader("Accept", "application/json");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void login(final CancelToken cancelToken) {
		try {
			HttpRequest tokenRequest = new HttpRequest(HttpMethod.POST, buildTokenUrl());
			// The client id and secret are joined by a colon and encoded with Codec to form the
			// Basic credentials.
			String hashedCredentials = Codec.encode((this.getClientId() + ":" + this.getClientSecret()).getBytes("UTF-8"), Base64.NO_WRAP);
			tokenRequest.addHeader("Authorization", "Basic " + hashedCredentials);
			Map<String, String> parameters = new HashMap<>();
			parameters.put("refresh_token", this.refreshToken);
			parameters.put("grant_type", "refresh_token");
			tokenRequest.setAuthentication(new FormContent(parameters));

            TokenResponse tokenResponse = JsonMapper.DEFAULT.read(((ResponseBody) this.getClient().execute(tokenRequest, new CancelToken()).getBody())
                .getContentString(), TokenResponse.class);

			this.accessToken = tokenResponse.getAccessToken();
			// The refresh token is replaced only when the response supplies a new one, so a
			// refresh reply without it keeps the stored token.
			if (tokenResponse.getRefreshToken() != null) {
				this.refreshToken = tokenResponse.getRefreshToken();
			}

			// A missing token or a failed OpenStack lookup leads into logout, which restarts
			// interactive authorization instead of reporting failure to the listener.
			if (this.accessToken == null || this.refreshToken == null || !this.fetchOpenStackToken(cancelToken)) {
				logout(cancelToken);
			} else {
				this.authCompletionListener.onAuthenticationSuccess();
			}
		} catch (Exception e) {
			// Network, parsing and encoding errors take the same logout path.
			logout(cancelToken);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logout(final CancelToken cancelToken) {
		// Resetting the revision makes the new authorization URL use the current client id and
		// redirect URI.
		storageApiRevision = Revision.getCurrentRevision();
		String authUrl = String.format(AUTH_URL_FORMAT, getClientId(), NetworkUtil.urlEncode(getRedirectUri()), SCOPES);
		// The published event carries the URL plus a callback. isAvailable picks out redirects
		// that carry code or error, and onSelected passes the chosen URL to runAsync wrapped in
		// AuthRunnable.
		this.publishNamedEvent(StorageType.HUBIC, HostMapping.map(authUrl), new ValidationCallback() {
			@Override
			public boolean isAvailable(String url) {
				return isAuthResponse(url);
			}

			@Override
			public void onSelected(String url) {
				runAsync(AuthRunnable.create(HubicStorage.this, url, cancelToken));
			}
		});
	}

	final boolean isAuthResponse(String url) {
		Map<String, String> parameters = NetworkUtil.getUrlParameters(url);

		// A URL counts as an answer when it carries either a code or an error parameter. For
		// example, a redirect with ?code=x is accepted, while the bare redirect URI is not.
		if (parameters.containsKey("code") || parameters.containsKey("error")) {
			return true;
		} else {
			return false;
		}
	}

	final void handleRedirect(String url, CancelToken cancelToken) {
		Map<String, String> parameters = NetworkUtil.getUrlParameters(url);

		// code wins if both parameters are present. With neither, the listener is never notified.
		if (parameters.containsKey("code")) {
			String code = parameters.get("code");
			this.exchangeCode(code, cancelToken);
		} else if (parameters.containsKey("error")) {
            this.authCompletionListener.onAuthenticationFailure(new InvalidInputException("error parameter found"));
		}
	}

	/**
	 * Needs a current accessToken. Reports success only when both the token and the endpoint came
	 * back non-null, and any exception becomes false so that callers treat it as a failed sign-in.
	 */
	private boolean fetchOpenStackToken(CancelToken cancelToken) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.GET, HttpUrl2.create("https", "api.hubic.com")
                    .addPathSegments("1.0")
                    .addPathSegments("account")
                    .addPathSegments("credentials"));
            request.addHeader("Authorization", "Bearer " + accessToken);

            String responseString = ((ResponseBody)getClient().execute(request, cancelToken).getBody()).getContentString();
            OpenStackCredentials credentials = JsonMapper.DEFAULT.read(responseString, OpenStackCredentials.class);

            // Both fields are overwritten before the null check, so a response missing one of them
            // still replaces the other.
            this.openStackAccessToken = credentials.getToken();
            this.openStackBaseUrl = credentials.getEndpoint();

            return this.openStackBaseUrl != null && this.openStackAccessToken != null;
        } catch (Exception e) {
            return false;
        }
	}

	/**
	 * Exchanges the code to access and refresh tokens.
	 *
	 * @param code The code.
	 * @param cancelToken To shutdown requests if needed.
	 */
	private void exchangeCode(String code, CancelToken cancelToken) {
		try {
			HttpRequest tokenRequest = new HttpRequest(HttpMethod.POST, buildTokenUrl());
			String hashedCredentials = Codec.encode((this.getClientId() + ":" + this.getClientSecret()).getBytes("UTF-8"), Base64.NO_WRAP);
			tokenRequest.addHeader("Authorization", "Basic " + hashedCredentials);
			Map<String, String> parameters = new HashMap<>();
			parameters.put("code", code);
			// This redirect URI belongs to the same configuration that built the authorization URL
			// in logout.
			parameters.put("redirect_uri", this.getRedirectUri());
			parameters.put("grant_type", "authorization_code");
			tokenRequest.setAuthentication(new FormContent(parameters));

            TokenResponse tokenResponse = JsonMapper.DEFAULT.read(((ResponseBody)getClient().execute(tokenRequest,
                    new CancelToken()).getBody())
                    .getContentString(), TokenResponse.class);

			this.accessToken = tokenResponse.getAccessToken();
			// Unlike login, both tokens are taken straight from the response. If either is null,
			// failure is reported to the listener instead of restarting authorization.
			this.refreshToken = tokenResponse.getRefreshToken();
			if (this.accessToken == null || this.refreshToken == null || !this.fetchOpenStackToken(cancelToken)) {
                this.authCompletionListener.onAuthenticationFailure(new InvalidInputException("refresh or access token is null"));
			} else {
				this.authCompletionListener.onAuthenticationSuccess();
			}
		} catch (Exception e) {
            this.authCompletionListener.onAuthenticationFailure(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CloudOperator getCloudService() {
		// Created on the first call with the endpoint known at that moment, then reused on every
		// later call.
		if (this.operator == null) {
			this.operator = new HubicStorageOperator(this, this.openStackBaseUrl);
		}

		return this.operator;
	}

    private String getClientId() {
        // The three configuration getters all read the configuration for storageApiRevision, so
        // changing the revision changes which client credentials are used.
        return ServiceFacade.getConfiguration(storageApiRevision).get(CLIENT_ID_KEY);
    }

    private String getClientSecret() {
        return ServiceFacade.getConfiguration(storageApiRevision).get(CLIENT_SECRET_KEY);
    }

    private String getRedirectUri() {
        return ServiceFacade.getConfiguration(storageApiRevision).get(REDIRECT_URI_KEY);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		try {
			Map<String, Object> jsonValues = new HashMap<>();
			jsonValues.put("storageType", StorageType.HUBIC.toString());
			jsonValues.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
			jsonValues.put("accessToken", Logger.obfuscate(this.accessToken));
			jsonValues.put("refreshToken", Logger.obfuscate(this.refreshToken));
			jsonValues.put("openStackAccessToken", Logger.obfuscate(this.openStackAccessToken));
			jsonValues.put("openStackBaseUrl", this.openStackBaseUrl);
			return JsonMapper.DEFAULT.write(jsonValues);
		} catch (JsonException e) {
			return super.toString();
		}
	}

}
