/*
 * Signs in to MagentaCLOUD through a four-step token chain and stores each intermediate token for
 * later sessions. After the user approves at the IDM login page, exchangeAuthCode redeems the code
 * for IDM tokens. refreshIdmToken turns the IDM refresh token into a compact token,
 * exchangeCompactToken trades that for the storage access token, and loadRootId reads the user's
 * home folder id. Each step starts the next only on success and otherwise reports to the listener,
 * so onAuthenticationSuccess fires only at the end of the chain. refreshAuth re-enters the chain
 * at the IDM refresh.
 */
package com.zenrodor.java.provider.magentacloud;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.network.UrlUtils;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.provider.magentacloud.model.MagentaCloudToken;
import com.zenrodor.java.provider.magentacloud.model.MagentaCloudUser;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.support.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MagentaCloudAuthenticator extends AbstractProvider {

	/**
	 * Two credential pairs come from ServiceLocator. The magenta pair signs the IDM requests, and
	 * the compact pair is used only for the compact-token exchange.
	 */
	private static final String magentaClientId = ServiceLocator.getCredentials().getMember1();
	private static final String magentaClientSecret = ServiceLocator.getCredentials().getMember2();
	private static final String redirectUri = ServiceLocator.getCredentials().getMember3();
	private static final String compactClientId = ServiceLocator.getCredentials().getMember4();
	private static final String compactClientSecret = ServiceLocator.getCredentials().getMember5();
	private static final String authUrlFormat = "https://accounts.login.idm.telekom.com/oauth2/auth?display=x-mobile&client_id=%s&response_type=code&redirect_uri=%s&scope=hidrive_auth offline_access";
	
	/**
	 * Both endpoint builders are static and return a new builder on each call.
	 */
	private static UrlBuilder idmTokenRequest() {
		return UrlBuilder.create("https", "accounts.login.idm.telekom.com").addPathSegment("oauth2").addPathSegment("tokens");
	}
	
	private static UrlBuilder magentaTokenRequest() {
		return UrlBuilder.create("https", "www.magentacloud.de").addPathSegment("oauth2").addPathSegment("token");
	}
	
	/**
	 * Kept out of JSON and created lazily by getProvider.
	 */
	@JsonIgnore
	private CloudProvider operator;

	/**
	 * Token fields are volatile because the chain writes them on runAsync threads. Every field
	 * here is also restored through the JsonCreator constructor.
	 */
	@JsonProperty("idmAccessToken")
	private volatile String idmAccessToken;
	@JsonProperty("idmRefreshToken")
	private volatile String idmRefreshToken;
	@JsonProperty("magentaCompactToken")
	private volatile String magentaCompactToken;
	@JsonProperty("magentaAccessToken")
	private volatile String magentaAccessToken;
	@JsonProperty("rootId")
	protected volatile String rootId;
	@JsonProperty("id")
	private volatile String id;
	
	public MagentaCloudAuthenticator() {	
	}
	
	@JsonCreator
	private MagentaCloudAuthenticator(@JsonProperty("id") String id, @JsonProperty("magentaCompactToken") String magentaCompactToken, 
			@JsonProperty("magentaAccessToken") String magentaAccessToken, @JsonProperty("idmAccessToken") String idmAccessToken, 
			@JsonProperty("idmRefreshToken") String idmRefreshToken, @JsonProperty("rootId") String rootId) {
		super();
		
		this.id = id;
		this.rootId = rootId;
		this.idmRefreshToken = idmRefreshToken;
		this.idmAccessToken = idmAccessToken;
		this.magentaCompactToken = magentaCompactToken;
		this.magentaAccessToken = magentaAccessToken;
	}
	
	@Override
	public CloudProvider getProvider() {
		// Created on first call with the rootId held at that moment. Later changes to rootId do
		// not reach an existing operator.
		if (operator == null) {
			operator = new MagentaCloudStorage(this, rootId);
		}
		return operator;
	}
	
	/**
	 * Returns the string that StringUtils maps to this key.
	 */
	public String getName() {
		return StringUtils.getString("LAB_PROVIDER_MagentaCloud");
	}
	
	@Override
	public void authenticate(Request request) {
		// Until exchangeCompactToken has stored a token, requests go out without an Authorization
		// header. The value sent is the Base64 form stored there, not the raw token.
		if (magentaAccessToken != null) {
			request.addHeader("Authorization", "Bearer " + this.magentaAccessToken);
		}
	}
	
	protected String getRootId() {
		return this.rootId;
	}
	
	protected String getId() {
		return this.id;
	}
	
	@Override
	public void refreshAuth(CancellationToken cancellationToken) {
		try {
			Request request = new Request(HttpMethod.POST, idmTokenRequest());
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("scope", "hidrive_auth");
			parameters.put("client_id", MagentaCloudAuthenticator.magentaClientId);
			parameters.put("client_secret", MagentaCloudAuthenticator.magentaClientSecret);
			parameters.put("refresh_token", this.idmRefreshToken);
			parameters.put("grant_type", "refresh_token");
			request.setContent(new FormContent(parameters));
			
			StringContent response = (StringContent) this.getClient().execute(request, cancellationToken).getContent();
			
			MagentaCloudToken tokenData = Parsers.json.read(response.getContentString(), MagentaCloudToken.class);
			this.idmAccessToken = tokenData.getAccessToken();
			if (tokenData.getRefreshToken() != null) {
				this.idmRefreshToken = tokenData.getRefreshToken();
			}
			
			if (this.idmAccessToken == null || this.idmRefreshToken == null ) {
				this.initialize(cancellationToken);
				return;
			}
			// refreshIdmToken sends a second refresh grant with the same parameters, now using the
			// refresh token just received. It keeps that response's access token as the compact
			// token.
			this.refreshIdmToken();
		} catch (Exception e) {
			this.initialize(cancellationToken);
		}
	}

	@Override
	public void initialize(CancellationToken cancellationToken) {
		try {
			// The redirect URI is URL-encoded before it goes into the query string.
			String authUrl = String.format(authUrlFormat, MagentaCloudAuthenticator.magentaClientId, UrlUtils.urlEncode(MagentaCloudAuthenticator.redirectUri));
			this.publishAuthEvent(StorageType.MAGENTACLOUD, authUrl, new RedirectUriListener() {
				@Override
				public boolean isAllowed(String uri) {
					return MagentaCloudAuthenticator.this.acceptsRedirect(uri);
				}
				
				@Override
				public void apply(final String uri) {
					runAsync(new Runnable() {
						@Override
						public void run() {
							MagentaCloudAuthenticator.this.handleRedirect(uri);
						}
					});
				}
			});
		} catch(IllegalStateException e) {
			// UrlUtils.urlEncode reports a missing encoding this way
			this.listener.onAuthenticationError(e);
		}
	}
	
	final void handleRedirect(String uri) {
		Map<String, String> paramMap = UrlUtils.parseQuery(uri);
		// A code starts the token chain, and an error reports InvalidInputException. A URI with
		// neither is ignored, although acceptsRedirect lets only those two kinds through.
		if (paramMap.containsKey("code")) {
			this.exchangeAuthCode(paramMap.get("code"));
			return;
		}
		if (paramMap.containsKey("error")) {
			this.listener.onAuthenticationError(new InvalidInputException("error parameter found"));
		}
	}
	
	final boolean acceptsRedirect(String uri) {
		Map<String, String> paramMap = UrlUtils.parseQuery(uri);
		if (paramMap.containsKey("code") || paramMap.containsKey("error")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Redeems the authorization code at the IDM endpoint. Both tokens are overwritten, and a null
	 * in either stops the chain with an error before any refresh is attempted.
	 */
	private void exchangeAuthCode(String code) {
		try {
			Request request = new Request(HttpMethod.POST, idmTokenRequest());
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("code", code);
			parameters.put("client_id", MagentaCloudAuthenticator.magentaClientId);
			parameters.put("client_secret", MagentaCloudAuthenticator.magentaClientSecret);
			parameters.put("redirect_uri", MagentaCloudAuthenticator.redirectUri);
			parameters.put("grant_type", "authorization_code");
			request.setContent(new FormContent(parameters));
			
			StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();

			MagentaCloudToken tokenData = Parsers.json.read(response.getContentString(), MagentaCloudToken.class);
			this.idmAccessToken = tokenData.getAccessToken();
			this.idmRefreshToken = tokenData.getRefreshToken();
			
			if (this.idmAccessToken == null || this.idmRefreshToken == null ) {
				this.listener.onAuthenticationError(new InvalidInputException("refresh or access token is null"));
				return;
			}
			this.refreshIdmToken();
		} catch(Exception e) {
			this.listener.onAuthenticationError(e);
		}		
	}
	
	/**
	 * Refresh grant scoped to hidrive_auth. The access token it returns is not used as a bearer
	 * token; it is kept as the compact token for exchangeCompactToken.
	 */
	private void refreshIdmToken() {
		try {
			Request request = new Request(HttpMethod.POST, idmTokenRequest());
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("scope", "hidrive_auth");
			parameters.put("client_id", MagentaCloudAuthenticator.magentaClientId);
			parameters.put("client_secret", MagentaCloudAuthenticator.magentaClientSecret);
			parameters.put("refresh_token", this.idmRefreshToken);
			parameters.put("grant_type", "refresh_token");
			request.setContent(new FormContent(parameters));
			
			StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
			
			MagentaCloudToken tokenData = Parsers.json.read(response.getContentString(), MagentaCloudToken.class);
			this.magentaCompactToken = tokenData.getAccessToken();
			if (this.magentaCompactToken == null) {
				this.listener.onAuthenticationError(new InvalidInputException("access token is null"));
				return;
			}
			this.exchangeCompactToken();
		} catch (Exception e) {
			this.listener.onAuthenticationError(e);
		}
	}
	
	/**
	 * Trades the compact token at the storage token endpoint using the compact client credentials.
	 */
	private void exchangeCompactToken() {
		try {
			Request request = new Request(HttpMethod.POST, magentaTokenRequest());
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("grant_type", "compact_token");
			parameters.put("compact_token", this.magentaCompactToken);
			parameters.put("client_id", MagentaCloudAuthenticator.compactClientId);
			parameters.put("client_secret", MagentaCloudAuthenticator.compactClientSecret);
			request.setContent(new FormContent(parameters));

			StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
			
			MagentaCloudToken tokenData = Parsers.json.read(response.getContentString(), MagentaCloudToken.class);
			// the access token is stored Base64-encoded without line wrapping
			this.magentaAccessToken = Base64.encodeToString(tokenData.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);
			
			if (this.magentaAccessToken == null) {
				this.listener.onAuthenticationError(new InvalidInputException("access token is null"));
				return;
			}
			this.loadRootId();
		} catch (Exception e) {
			this.listener.onAuthenticationError(e);
		}
	}
	
	/**
	 * Asks the user endpoint only for the home field and stores it as rootId. This call needs the
	 * Base64 bearer that exchangeCompactToken sets, so it must run after that step.
	 */
	protected void loadRootId() {
		try {
			UrlBuilder urlBuilder = UrlBuilder.create("https", "api.magentacloud.de")
					.addPathSegment("2.1")
					.addPathSegment("user")
					.addPathSegment("me")
					.addQueryParameter("fields", "home");
			
			Request request = new Request(HttpMethod.GET, urlBuilder);
			this.authenticate(request);
		
			StringContent response = (StringContent) this.getClient().execute(request, new CancellationToken()).getContent();
			
			MagentaCloudUser userInfoData = Parsers.json.read(response.getContentString(), MagentaCloudUser.class);
			this.rootId = userInfoData.getHome();
			
			this.listener.onAuthenticationSuccess();
		} catch (Exception e) {
			this.listener.onAuthenticationError(e);
		}
	}
}
