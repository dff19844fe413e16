/*
 * Authenticates with a per-domain storage service through a browser redirect flow. login or
 * beginAuthorization builds the authorization URL from the domain and the revision's client keys
 * and opens it. A callback then watches redirect URLs for an access_token or error parameter. The
 * captured token is added as a Bearer header to requests, and a lazily created operator uses this
 * object and the domain. Domain, token and revision are serialized with Jackson and restored
 * through the private creator.
 */
package com.zenrodor.java.f.e.egnyte;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.storages.StorageApiKeys;
import com.zenrodor.java.storage.StorageApiRevision;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storages.callback.UrlCallback;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class EgnyteAuth extends Authenticator {

	public static final String CLIENT_ID_PARAM = "client_id";

	public static final String REDIRECT_URI_PARAM = "redirect_uri";

	/**
	 * Placeholders in order are the subdomain, the client id and the redirect URI.
	 */
	private static final String AUTH_URL_FORMAT = "https://%s.egnyte.com/puboauth/token?client_id=%s&redirect_uri=%s&mobile=1";

	@JsonProperty("storageApiRevision")
	private StorageApiRevision storageApiRevision;

	@JsonProperty("accessToken")
	private String accessToken;

	@JsonProperty("domain")
	private String domain;

	/**
	 * Jackson rebuilds a stored session here, keeping its saved revision so getClientId and
	 * getRedirectUri resolve the same keys as before.
	 */
	@JsonCreator
	private EgnyteAuth(@JsonProperty("storageApiRevision") StorageApiRevision storageApiRevision,
			@JsonProperty("accessToken") String accessToken, @JsonProperty("domain") String domain) {
		this.storageApiRevision = storageApiRevision;
		this.accessToken = accessToken;
		this.domain = domain;
	}

	public EgnyteAuth() {
		this.storageApiRevision = StorageApiRevision.getCurrentRevision();
	}

	@Deprecated
	public void setStorageApiRevision(StorageApiRevision storageApiRevision) {
		this.storageApiRevision = storageApiRevision;
	}

	@JsonIgnore
	private CloudOperator operator;

	@Override
	public CloudOperator getCloudService() {
		// Created on first call and then reused; it receives the domain value current at that
		// moment.
		if (this.operator == null) this.operator = new EgnyteStorageOperator(this, this.domain);
		return this.operator;
	}

	@Override
	public void logout(CancelToken cancelToken) {
		// Does not clear the token here; it requests input for this storage type and passes the
		// entered text to beginAuthorization.
		this.requestInput(StorageType.EGNYTE, this::beginAuthorization);
	}

	@Override
	public void authorizeRequest(HttpRequest request) {
		request.addHeader("Authorization", "Bearer " + this.accessToken);
	}

	@Override
	public void login(CancelToken cancelToken) {
		// Uses the domain already set, either from deserialization or from beginAuthorization.
		String authUrl = String.format(AUTH_URL_FORMAT, this.domain, this.getClientId(), this.getRedirectUri());
		this.openAuthorizationUrl(StorageType.EGNYTE, authUrl, new UrlCallback() {
            @Override
            public boolean isCallbackUrl(String url) {
                return hasAuthResult(url);
            }

            @Override
            public void onCallbackUrl(String url) {
                handleAuthResult(url);
            }
        });
	}

	final void beginAuthorization(String input) {
		// strip scheme and host suffix so that only the subdomain remains
		this.domain = input.replace(" ", "").replace("https://", "").replace("http://", "").replace(".egnyte.com/", "")
				.replace(".egnyte.com", "");
		// Resets the revision so that the new authorization uses the current client keys.
		this.storageApiRevision = StorageApiRevision.getCurrentRevision();
		String authUrl = String.format(AUTH_URL_FORMAT, this.domain, this.getClientId(), this.getRedirectUri());
		this.openAuthorizationUrl(StorageType.EGNYTE, authUrl, new UrlCallback() {
			@Override
			public boolean isCallbackUrl(String url) {
				return hasAuthResult(url);
			}

			@Override
			public void onCallbackUrl(String url) {
				// Unlike login's callback, token handling here is passed to execute instead of
				// running directly.
				execute(() -> handleAuthResult(url));
			}
		});
	}
	
	final boolean hasAuthResult(String url) {
		Map<String, String> parameters = NetworkUtil.parseUrlParameters(url);
		if (!parameters.containsKey("access_token") && !parameters.containsKey("error"))
			return false;
		return true;
	}

	final void handleAuthResult(String url) {
		// If both parameters appear, the token wins and the error is ignored. If neither appears,
		// no listener is called.
		Map<String, String> parameters = NetworkUtil.parseUrlParameters(url);

		// successful authorization
		if (parameters.containsKey("access_token")) {
			this.accessToken = parameters.get("access_token");
			this.authCompletionListener.onAuthenticationSuccess();
		} else if (parameters.containsKey("error")) {
			this.authCompletionListener.onAuthenticationError(new InvalidInputException("error parameter found"));
		}
	}

	private String getClientId() {
		// Keys are looked up by revision, so storageApiRevision decides which client id and
		// redirect URI go into the URL.
		return StorageApiKeys.getKeys(storageApiRevision).get(CLIENT_ID_PARAM);
	}

	private String getRedirectUri() {
		return StorageApiKeys.getKeys(storageApiRevision).get(REDIRECT_URI_PARAM);
	}

	@Override
	public String toString() {
		try {
			Map<String, String> data = new HashMap<>();
			data.put("storageType", StorageType.EGNYTE.toString());
			data.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
			// The token is masked, so the raw value does not appear in the output.
			data.put("accessToken", Logger.maskSecret(this.accessToken));
			data.put("domain", this.domain);
			return JsonMapper.jsonSerializer.toJson(data);
		} catch (JsonException e) {
			// If JSON serialization fails, the superclass toString is used instead.
			return super.toString();
		}
	}
}
