/*
 * Runs a four-step sign-in against two token endpoints and keeps the resulting tokens as
 * JSON-serialisable state. logout starts the interactive path by publishing an authorization URL
 * with a callback. When a redirect carrying code or error is chosen, handleRedirectUrl runs
 * asynchronously and chains exchangeAuthorizationCode, requestCompactToken,
 * requestMagentaAccessToken and fetchRootId, and each step calls the next only when its token is
 * non-null. login replays the chain from the stored refresh token and falls back to logout on any
 * failure, while every other step reports through authCompletionListener. authorizeRequest
 * attaches the final access token to outgoing requests.
 */
package com.zenrodor.java.magenta;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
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
import com.zenrodor.java.storages.implementation.magenta.responses.Home;
import com.zenrodor.java.storages.implementation.magenta.responses.Token;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class MagentaCloudAuthenticator extends Authenticator {
	/**
	 * Keys into the map returned by ServiceFacade.getApiKeys for the stored revision; the private
	 * getters near the end of the class read them.
	 */
	public static final String idmClientIdKey = "idm_client_id";
	public static final String idmClientSecretKey = "idm_client_secret";
	public static final String redirectUriKey = "redirect_uri";
	public static final String magentaClientIdKey = "magenta_client_id";
	public static final String magentaClientSecretKey = "magenta_client_secret";

	/**
	 * Filled by String.format in logout in this order: client id, URL-encoded redirect URI, then
	 * authScopes.
	 */
	private static final String authUrlFormat = "https://accounts.login.idm.telekom.com/oauth2/auth?response_type=code&client_id=%s&redirect_uri=%s&scope=%s&prompt=login&display=x-mobile";
	private static final String authScopes = "openid hidrive_auth offline_access";

	/**
	 * Shared by the code exchange and both refresh-grant requests; the URL is built afresh on each
	 * call.
	 */
	private static HttpUrl2 idmTokensUrl() {
		return HttpUrl2.create("https", "accounts.login.idm.telekom.com").addPathSegments("oauth2").addPathSegments("tokens");
	}

	private static HttpUrl2 magentaTokenUrl() {
		return HttpUrl2.create("https", "www.magentacloud.de").addPathSegments("oauth2").addPathSegments("token");
	}

	/**
	 * Selects which API key set the getters read; the public constructor and logout set it to the
	 * current revision, while the JSON constructor keeps the saved one.
	 */
	@JsonProperty("storageApiRevision")
	private Revision storageApiRevision;

	/**
	 * The token fields are volatile because the sign-in chain writes them inside runAsync, while
	 * authorizeRequest may read magentaAccessToken from another thread.
	 */
	@JsonProperty("idmAccessToken")
	private volatile String idmAccessToken;

	@JsonProperty("idmRefreshToken")
	private volatile String idmRefreshToken;

	@JsonProperty("magentaCompactToken")
	private volatile String magentaCompactToken;

	@JsonProperty("magentaAccessToken")
	private volatile String magentaAccessToken;

	/**
	 * Home folder id written by fetchRootId; it is handed to the operator when getCloudService
	 * first builds it.
	 */
	@JsonProperty("rootId")
	protected volatile String rootId;

	/**
	 * Not serialised, so after restoring from JSON it stays null until getCloudService rebuilds
	 * it.
	 */
	@JsonIgnore
	private CloudOperator operator;

	public MagentaCloudAuthenticator() {
		this.storageApiRevision = Revision.getCurrentRevision();
	}

	/**
	 * Used by Jackson to restore a saved session with all tokens and rootId in place, so login can
	 * refresh without user interaction.
	 */
	@JsonCreator
	private MagentaCloudAuthenticator(@JsonProperty("storageApiRevision") Revision storageApiRevision, @JsonProperty("idmAccessToken") String idmAccessToken, @JsonProperty("idmRefreshToken") String idmRefreshToken, @JsonProperty("magentaCompactToken") String magentaCompactToken, @JsonProperty("magentaAccessToken") String magentaAccessToken, @JsonProperty("rootId") String rootId) {
		this.storageApiRevision = storageApiRevision;
		this.idmAccessToken = idmAccessToken;
		this.idmRefreshToken = idmRefreshToken;
		this.magentaCompactToken = magentaCompactToken;
		this.magentaAccessToken = magentaAccessToken;
		this.rootId = rootId;
	}

	@Override
	public CloudOperator getCloudService() {
		// Built once and cached, so the operator gets the rootId current at the first call; a
		// later change to rootId does not recreate it.
		if (this.operator == null) {
			this.operator = new MagentaCloudOperator(this, this.rootId);
		}

		return this.operator;
	}

	@Deprecated
	public void setStorageApiRevision(Revision storageApiRevision) {
		this.storageApiRevision = storageApiRevision;
	}

	@Deprecated
	public String getMagentaAccessToken() {
		return magentaAccessToken;
	}

	@Override
	public void authorizeRequest(HttpRequest request) {
		// Until requestMagentaAccessToken has stored a token, requests go out with no
		// Authorization header.
		if (this.magentaAccessToken != null) {
			request.addHeader("Authorization", "Bearer " + this.magentaAccessToken);
		}
	}

	@Override
	public void login(CancelToken cancelToken) {
		try {
			// Refresh-token grant using the stored idmRefreshToken, so it can only succeed for a
			// session that was completed or restored earlier.
			HttpRequest tokenRequest = new HttpRequest(HttpMethod.POST, idmTokensUrl());

			Map<String, String> formParameterMap = new HashMap<>();
			formParameterMap.put("scope", "hidrive_auth");
			formParameterMap.put("client_id", this.getIdmClientId());
			formParameterMap.put("client_secret", this.getIdmClientSecret());
			formParameterMap.put("refresh_token", this.idmRefreshToken);
			formParameterMap.put("grant_type", "refresh_token");

			FormContent formData = new FormContent(formParameterMap);
			tokenRequest.setBody(formData);

			ResponseBody response = (ResponseBody) this.getClient().execute(tokenRequest, new CancelToken()).getBody();
			Token tokenResponse = JsonMapper.JsonSerializer.read(response.getContentString(), Token.class);

			this.idmAccessToken = tokenResponse.getAccessToken();

			// A refresh response may omit a new refresh token, and in that case the previous one
			// is kept.
			if (tokenResponse.getRefreshToken() != null) {
				this.idmRefreshToken = tokenResponse.getRefreshToken();
			}

			// Both tokens must be set to continue the chain; otherwise, as with any exception
			// below, the user is sent through the interactive flow in logout.
			if (this.idmAccessToken != null && this.idmRefreshToken != null) {
				this.requestCompactToken();
			} else {
				this.logout(cancelToken);
			}
		} catch (Exception e) {
			this.logout(cancelToken);
		}
	}

	@Override
	public void logout(CancelToken cancelToken) {
		// Resetting the revision makes the new sign-in and every later step use the current API
		// key set.
		this.storageApiRevision = Revision.getCurrentRevision();

		final String authUrl = String.format(authUrlFormat, this.getIdmClientId(), NetworkUtil.urlEncode(this.getRedirectUri()), authScopes);

		// The callback decides which redirect URL ends the flow, and onSelected moves the whole
		// token chain onto runAsync instead of the thread that made the selection.
		publishNamedEvent(StorageType.MAGENTACLOUD, HostMapping.map(authUrl), new ValidationCallback() {

			@Override
			public boolean isAvailable(String url) {
				return isAuthResponse(url);
			}

			@Override
			public void onSelected(String url) {
				MagentaCloudAuthenticator.this.runAsync(() -> {
					MagentaCloudAuthenticator.this.handleRedirectUrl(url);
				});
			}

		});
	}

	/**
	 * A redirect with both code and error goes down the code path because code is checked first;
	 * one with neither does nothing and no listener is called.
	 */
	final void handleRedirectUrl(String url) {
		Map<String, String> parameterMap = NetworkUtil.getUrlParameters(url);

		if (parameterMap.containsKey("code")) {
			final String code = parameterMap.get("code");
			this.exchangeAuthorizationCode(code);
		} else if (parameterMap.containsKey("error")) {
			this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("error parameter found"));
		}
	}

	/**
	 * Applies the same test as handleRedirectUrl, so any URL accepted here leads either to a code
	 * exchange or to a failure report.
	 */
	final boolean isAuthResponse(String url) {
		Map<String, String> parameterMap = NetworkUtil.getUrlParameters(url);
		return parameterMap.containsKey("code") || parameterMap.containsKey("error");
	}

	/**
	 * Authorization-code grant; unlike login, both tokens are taken straight from the response and
	 * any failure goes to the listener rather than restarting logout.
	 */
	private void exchangeAuthorizationCode(String code) {
		try {
			HttpRequest tokenRequest = new HttpRequest(HttpMethod.POST, idmTokensUrl());

			Map<String, String> formParameterMap = new HashMap<>();
			formParameterMap.put("code", code);
			formParameterMap.put("client_id", this.getIdmClientId());
			formParameterMap.put("client_secret", this.getIdmClientSecret());
			formParameterMap.put("redirect_uri", this.getRedirectUri());
			formParameterMap.put("grant_type", "authorization_code");

			FormContent formData = new FormContent(formParameterMap);
			tokenRequest.setBody(formData);

			ResponseBody response = (ResponseBody) this.getClient().execute(tokenRequest, new CancelToken()).getBody();
			Token tokenResponse = JsonMapper.JsonSerializer.read(response.getContentString(), Token.class);

			this.idmAccessToken = tokenResponse.getAccessToken();
			this.idmRefreshToken = tokenResponse.getRefreshToken();

			if (this.idmAccessToken != null && this.idmRefreshToken != null) {
				this.requestCompactToken();
			} else {
				this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("refresh or access token is null"));
			}
		} catch (Exception e) {
			this.authCompletionListener.onAuthenticationFailed(e);
		}
	}

	/**
	 * Refresh-grant request with scope hidrive_auth; its access token becomes magentaCompactToken,
	 * the input for the storage token endpoint.
	 */
	private void requestCompactToken() {
		try {
			HttpRequest tokenRequest = new HttpRequest(HttpMethod.POST, idmTokensUrl());

			Map<String, String> formParameterMap = new HashMap<>();
			formParameterMap.put("scope", "hidrive_auth");
			formParameterMap.put("client_id", this.getIdmClientId());
			formParameterMap.put("client_secret", this.getIdmClientSecret());
			formParameterMap.put("refresh_token", this.idmRefreshToken);
			formParameterMap.put("grant_type", "refresh_token");

			FormContent formData = new FormContent(formParameterMap);
			tokenRequest.setBody(formData);

			ResponseBody response = (ResponseBody) this.getClient().execute(tokenRequest, new CancelToken()).getBody();
			Token tokenResponse = JsonMapper.JsonSerializer.read(response.getContentString(), Token.class);

			this.magentaCompactToken = tokenResponse.getAccessToken();

			if (this.magentaCompactToken != null) {
				this.requestMagentaAccessToken();
			} else {
				this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("access token is null"));
			}
		} catch (Exception e) {
			this.authCompletionListener.onAuthenticationFailed(e);
		}
	}

	private void requestMagentaAccessToken() {
		try {
			// Trades the compact token for the storage access token using the second client id and
			// secret pair.
			HttpRequest tokenRequest = new HttpRequest(HttpMethod.POST, magentaTokenUrl());

			Map<String, String> formParameterMap = new HashMap<>();
			formParameterMap.put("grant_type", "compact_token");
			formParameterMap.put("compact_token", this.magentaCompactToken);
			formParameterMap.put("client_id", this.getMagentaClientId());
			formParameterMap.put("client_secret", this.getMagentaClientSecret());

			FormContent formData = new FormContent(formParameterMap);
			tokenRequest.setBody(formData);

			ResponseBody response = (ResponseBody) this.getClient().execute(tokenRequest, new CancelToken()).getBody();
			Token tokenResponse = JsonMapper.JsonSerializer.read(response.getContentString(), Token.class);

			// the received access token is stored encoded
			this.magentaAccessToken = Codec.encodeToString(tokenResponse.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);

			if (this.magentaAccessToken != null) {
				this.fetchRootId();
			} else {
				this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("access token is null"));
			}
		} catch (Exception e) {
			this.authCompletionListener.onAuthenticationFailed(e);
		}
	}

	private void fetchRootId() {
		try {
			// Uses the new access token through authorizeRequest; rootId is assigned before
			// onAuthenticationSuccess, so it is already set when listeners run.
			HttpUrl2 url = HttpUrl2.create("https", "api.magentacloud.de")
			                    .addPathSegments("2.1")
			                    .addPathSegments("user")
			                    .addPathSegments("me")
			                    .addQueryParameter("fields", "home");

			HttpRequest request = new HttpRequest(HttpMethod.GET, url);
			this.authorizeRequest(request);

			ResponseBody response = (ResponseBody) this.getClient().execute(request, new CancelToken()).getBody();
			String responseString = response.getContentString();
			Home home = JsonMapper.JsonSerializer.read(responseString, Home.class);

			this.rootId = home.getHome();
			this.authCompletionListener.onAuthenticationSuccess();
		} catch (Exception e) {
			this.authCompletionListener.onAuthenticationFailed(e);
		}
	}

	/**
	 * Each getter looks its key up again on every call, so a change of storageApiRevision takes
	 * effect on the next request.
	 */
	private String getIdmClientId() {
		return ServiceFacade.getApiKeys(this.storageApiRevision).get(idmClientIdKey);
	}

	private String getIdmClientSecret() {
		return ServiceFacade.getApiKeys(this.storageApiRevision).get(idmClientSecretKey);
	}

	private String getRedirectUri() {
		return ServiceFacade.getApiKeys(this.storageApiRevision).get(redirectUriKey);
	}

	private String getMagentaClientId() {
		return ServiceFacade.getApiKeys(this.storageApiRevision).get(magentaClientIdKey);
	}

	private String getMagentaClientSecret() {
		return ServiceFacade.getApiKeys(this.storageApiRevision).get(magentaClientSecretKey);
	}

	/**
	 * Builds a JSON summary for logging in which the four token values pass through the Logger
	 * helper first, while rootId and the revision id are written as they are.
	 */
	public String toString() {
		try {
			Map<String, String> map = new HashMap<>();
			map.put("storageType", StorageType.MAGENTACLOUD.toString());
			map.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
			map.put("idmAccessToken", Logger.obfuscate(this.idmAccessToken));
			map.put("idmRefreshToken", Logger.obfuscate(this.idmRefreshToken));
			map.put("magentaCompactToken", Logger.obfuscate(this.magentaCompactToken));
			map.put("magentaAccessToken", Logger.obfuscate(this.magentaAccessToken));
			map.put("rootId", this.rootId);

			return JsonMapper.JsonSerializer.write(map);
		} catch (JsonException e) {
			return super.toString(); // just as a fallback
		}
	}

}
