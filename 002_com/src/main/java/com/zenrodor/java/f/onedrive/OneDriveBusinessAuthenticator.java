/*
 * Signs in to OneDrive for Business with the OAuth authorization-code flow and keeps the tokens
 * and service endpoint for later sessions. initialize publishes the sign-in URL, and a matching
 * redirect is handled by handleRedirect through runAsync. On first sign-in, the code is redeemed
 * for a discovery token, and discovery supplies the files endpoint and resource id. A refresh
 * grant then gets a token for that resource, and loadDrives picks the drive. refreshAuth repeats
 * the refresh grant later and falls back to initialize when it cannot produce both tokens.
 */
package com.zenrodor.java.f.onedrive;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.UrlUtils;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.provider.onedrive.model.OneDriveToken;
import com.zenrodor.java.storages.implementation.onedrive2.model.ServiceInfo;
import com.zenrodor.java.provider.onedrive.model.ServiceList;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OneDriveBusinessAuthenticator extends AbstractOneDriveAuthenticator {

	/**
	 * Client credentials and the redirect URI are read once from ServiceLocator when the class is
	 * initialised, and every instance shares them.
	 */
	private static final String clientId = ServiceLocator.getOneDriveBusinessCredentials().getMember1();
	private static final String clientSecret = ServiceLocator.getOneDriveBusinessCredentials().getMember2();
	private static final String redirectUri = ServiceLocator.getOneDriveBusinessCredentials().getMember3();
	private static final String discoveryUrl = "https://api.office.com/discovery/";
	private static final String authUrlFormat = "https://login.microsoftonline.com/common/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s";
	
	/**
	 * Built fresh on each call and used by all three token grants.
	 */
	private UrlBuilder tokenUrl() {
		return UrlBuilder.create("https", "login.microsoftonline.com").addPathSegment("common").addPathSegment("oauth2").addPathSegment("token"); 
	}

	/**
	 * fetchServiceEndpoint fills both endpoint fields, and they are persisted through JSON. While
	 * either is null, handleRedirect runs the full discovery sequence.
	 */
	@JsonProperty("serviceResourceId")
	private volatile String serviceResourceId;
	@JsonProperty("serviceEndpointUri")
	private volatile String serviceEndpointUri;
	
	public OneDriveBusinessAuthenticator() {
	}
	
	@JsonCreator private OneDriveBusinessAuthenticator(@JsonProperty("driveId") String driveId, @JsonProperty("serviceResourceId") String serviceResourceId,
			@JsonProperty("serviceEndpointUri") String serviceEndpointUri, @JsonProperty("refreshToken") String refreshToken, @JsonProperty("accessToken") String accessToken) {
		super(driveId, refreshToken, accessToken);
		
		this.serviceResourceId = serviceResourceId;
		this.serviceEndpointUri = serviceEndpointUri;	
	}
	
	@Override
	public CloudProvider getProvider() {
		// The operator is created once and receives serviceEndpointUri as it is at that moment. A
		// later change to the field does not reach an operator that already exists.
		if (this.operator == null) {
			this.operator = new OneDriveStorageOperator(this, this.serviceEndpointUri);
		}
		return this.operator;
	}
	
	@Override
	public void initialize(CancellationToken cancellationToken) {
		// The client id and redirect URI are inserted as given, without URL encoding.
		String authUrl = String.format(authUrlFormat, OneDriveBusinessAuthenticator.clientId, OneDriveBusinessAuthenticator.redirectUri);
		this.publishAuthEvent(StorageType.ONEDRIVE_BUSINESS, authUrl, new RedirectUriListener() {
			@Override
			public boolean isAllowed(String uri) {
				// isAllowed only filters URIs. The token exchange happens in handleRedirect, which
				// apply passes to runAsync.
				return OneDriveBusinessAuthenticator.this.acceptsRedirect(uri);
			}
			
			@Override
			public void apply(final String uri) {
				runAsync(new Runnable() {
					@Override
					public void run() {
						OneDriveBusinessAuthenticator.this.handleRedirect(uri);
					}
				});
			}
		});
	}
	
	@Override
	public synchronized void refreshAuth(CancellationToken cancellationToken) {
		try {
			Request request = new Request(HttpMethod.POST, tokenUrl());
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("client_id", OneDriveBusinessAuthenticator.clientId);
			parameters.put("client_secret", OneDriveBusinessAuthenticator.clientSecret);
			parameters.put("refresh_token", this.refreshToken);
			parameters.put("grant_type", "refresh_token");
			parameters.put("redirect_uri", OneDriveBusinessAuthenticator.redirectUri);
			// The token is requested for serviceResourceId, the resource found by discovery, not
			// for the discovery service itself.
			parameters.put("resource", this.serviceResourceId);		
			request.setContent(new FormContent(parameters));
			
			StringContent response = (StringContent) this.getClient().execute(request, cancellationToken).getContent();
			
			OneDriveToken tokenData = Parsers.json.read(response.getContentString(), OneDriveToken.class);
			this.accessToken = tokenData.getAccessToken();
			if (tokenData.getRefreshToken() != null) {
				this.refreshToken = tokenData.getRefreshToken();
			}
			if (this.accessToken == null || this.refreshToken == null ) {
				this.initialize(cancellationToken);
				return;
			}
			this.listener.onAuthenticationSuccess();
		} catch (Exception e) {
			this.initialize(cancellationToken);
		}
	}
	
	/**
	 * Accepts a redirect when its query carries either code or error, so error redirects also
	 * reach handleRedirect and get reported.
	 */
	final boolean acceptsRedirect(String uri) {
		Map<String, String> paramMap = UrlUtils.parseQuery(uri);
		if (paramMap.containsKey("code") || paramMap.containsKey("error")) {
			return true;
		}
		return false;
	}
	
	final void handleRedirect(String uri) {
		Map<String, String> paramMap = UrlUtils.parseQuery(uri);
		if (paramMap.containsKey("code")) {
			try {
				// Without a stored endpoint, the steps must run in this order. First the code is
				// redeemed for the discovery resource. That token then authorizes the discovery
				// call through authenticate. Only after that is serviceResourceId known for the
				// refresh grant that yields a token for the files service.
				if (this.serviceEndpointUri == null || this.serviceResourceId == null) {
					this.requestAccessToken(paramMap.get("code"), OneDriveBusinessAuthenticator.discoveryUrl);
					this.fetchServiceEndpoint();
					this.refreshAccessToken();
					// A drive id kept from an earlier session skips loadDrives.
					if (this.driveId == null) {
						this.loadDrives(this.serviceEndpointUri);
					}
				} else {
					// With a known endpoint, the code is redeemed directly for serviceResourceId,
					// and success is reported without looking up drives again.
					this.requestAccessToken(paramMap.get("code"), this.serviceResourceId);
					this.listener.onAuthenticationSuccess();
				}
			} catch(Exception e) {
				this.listener.onAuthenticationError(e);
			}
			return;
		}
		if (paramMap.containsKey("error")) {
			this.listener.onAuthenticationError(new InvalidInputException("error parameter found"));
		}
	}
	
	private void fetchServiceEndpoint() throws Exception {
		UrlBuilder urlBuilder = UrlBuilder.create("https", "api.office.com").addPathSegment("discovery").addPathSegment("v2.0").addPathSegment("me").addPathSegment("services");
		Request request = new Request(HttpMethod.GET, urlBuilder);
		this.authenticate(request);
		
		StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
		
		ServiceList serviceResult = Parsers.json.read(response.getContentString(), ServiceList.class);
		// Every service entry is checked, and the last one with capability MyFiles and API version
		// v2.0 wins.
		for (ServiceInfo service : serviceResult.getValue()) {
			if (service.getCapability().equals("MyFiles") && service.getServiceApiVersion().equals("v2.0")) {
				// String.replace removes every "/me" in the URI, so a path ending in /v2.0/me
				// becomes /v2.0 and drives can be addressed below it.
				this.serviceEndpointUri = service.getServiceEndpointUri().replace("/me", "");
				this.serviceResourceId = service.getServiceResourceId();
			}
		}
		// Values kept from an earlier run also pass this check, because it tests the fields and
		// not whether this response held a match.
		if (this.serviceEndpointUri == null || this.serviceResourceId == null) {			
			throw new IOException("No serviceEndpointUri or serviceResourceId found");
		}		
	}
	
	/**
	 * Authorization-code grant for the given resource. Unlike the refresh grants, it overwrites
	 * both tokens and throws if the response lacks either one.
	 */
	private void requestAccessToken(String code, String resource) throws Exception {
		Request  request = new Request(HttpMethod.POST, tokenUrl());
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("code", code);
		parameters.put("client_id", OneDriveBusinessAuthenticator.clientId);
		parameters.put("client_secret", OneDriveBusinessAuthenticator.clientSecret);
		parameters.put("grant_type", "authorization_code");
		parameters.put("redirect_uri", OneDriveBusinessAuthenticator.redirectUri);
		parameters.put("resource", resource);
		request.setContent(new FormContent(parameters));
		
		StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
			
		OneDriveToken tokenData = Parsers.json.read(response.getContentString(), OneDriveToken.class);
		this.accessToken = tokenData.getAccessToken();
		this.refreshToken = tokenData.getRefreshToken();
		if (this.accessToken == null || this.refreshToken == null ) {			
			throw new IOException("No accessToken or refreshToken found");
		}
	}

	/**
	 * Same refresh grant as refreshAuth, but failures are thrown to handleRedirect, which reports
	 * them, and sign-in is not restarted.
	 */
	private void refreshAccessToken() throws Exception {
		Request request = new Request(HttpMethod.POST, tokenUrl());
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("client_id", OneDriveBusinessAuthenticator.clientId);
		parameters.put("client_secret", OneDriveBusinessAuthenticator.clientSecret);
		parameters.put("refresh_token", this.refreshToken);
		parameters.put("grant_type", "refresh_token");
		parameters.put("redirect_uri", OneDriveBusinessAuthenticator.redirectUri);
		parameters.put("resource", this.serviceResourceId);
		request.setContent(new FormContent(parameters));
		
		StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
		
		OneDriveToken tokenData = Parsers.json.read(response.getContentString(), OneDriveToken.class);
		this.accessToken = tokenData.getAccessToken();
		if (tokenData.getRefreshToken() != null) {
			this.refreshToken = tokenData.getRefreshToken();
		}
		if (this.accessToken == null || this.refreshToken == null ) {			
			throw new IOException("No accessToken or refreshToken found");
		}
	}
	
	@Override
	public String toString() {
		try {
			Map<String, String> storageFields = new HashMap<String, String>();
			storageFields.put("storageType", StorageType.ONEDRIVE_BUSINESS.toString());
			storageFields.put("accessToken", Logger.obfuscate(this.accessToken));
			storageFields.put("refreshToken", Logger.obfuscate(this.refreshToken));
			storageFields.put("driveId", this.driveId);
			storageFields.put("serviceResourceId", this.serviceResourceId);
			storageFields.put("serviceEndpointUri", this.serviceEndpointUri);
			return Parsers.json.write(storageFields);
		} catch (ParserException e) {
			return super.toString();
		}
	}
}
