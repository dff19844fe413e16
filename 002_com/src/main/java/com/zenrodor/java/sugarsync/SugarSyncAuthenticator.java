/*
 * Signs in to SugarSync in two steps: the user name and password are posted as XML to the
 * app-authorization endpoint, and the Location header of that response becomes the refresh token.
 * The refresh token is then posted to the authorization endpoint; that response's Location header
 * becomes the access token, and its XML body supplies the user id. initialize only registers a
 * credentials callback, which later runs the two steps off the calling thread. refreshAuth repeats
 * only the second step and falls back to initialize on failure. The three token fields are the
 * shared state, and authenticate(Request) puts the access token on outgoing requests.
 */
package com.zenrodor.java.sugarsync;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.cloud.client.model.Authorization;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class SugarSyncAuthenticator extends AbstractProvider {
	
	/**
	 * Endpoint for the first step, which exchanges user name and password for a refresh token.
	 */
	private static UrlBuilder appAuthorizationUrl() {
		return UrlBuilder.create("https", "api.sugarsync.com").addPathSegment("app-authorization");
	}
	
	/**
	 * Endpoint for the second step, which exchanges a refresh token for an access token and the
	 * user URL.
	 */
	private static UrlBuilder authorizationUrl() {
		return UrlBuilder.create("https", "api.sugarsync.com").addPathSegment("authorization");
	}
	
	// SugarSync API credentials taken from the service configuration
	private static final String accessKeyId = ServiceLocator.getRefreshUrls().getMember1();
	private static final String privateAccessKey = ServiceLocator.getRefreshUrls().getMember2();
	private static final String application = ServiceLocator.getRefreshUrls().getMember3();
	
	/**
	 * Not serialized; getProvider rebuilds it after a restore.
	 */
	@JsonIgnore
	private CloudProvider operator;
	
	@JsonProperty("userId")
	private String userId;
	
	@JsonProperty("refreshToken")
	private String refreshToken;
	
	@JsonProperty("accessToken")
	private String accessToken;
	
	public SugarSyncAuthenticator() {		
	}
	
	/**
	 * Used by Jackson to restore a stored session, so refreshAuth can run without asking for the
	 * password again.
	 */
	@JsonCreator
	private SugarSyncAuthenticator(@JsonProperty("userId") String userId,
            @JsonProperty("refreshToken") String refreshToken,
            @JsonProperty("accessToken") String accessToken) {
		this.userId = userId;
		this.refreshToken = refreshToken;
		this.accessToken = accessToken;
	}
	
	@Deprecated
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	@Deprecated
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	@Deprecated
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	
	@Override
	public CloudProvider getProvider() {
		// Built once, so the operator keeps the userId held at that moment even if a later sign-in
		// changes this.userId.
		if (this.operator == null) {
			this.operator = new SugarSyncStorageOperator(this, this.userId);
		}
		
		return this.operator;
	}
	
	@Override
	public void initialize(final CancellationToken cancellationToken) {
		// No request is made here; the work starts when credentials arrive, and runAsync keeps the
		// callback's caller from blocking on two HTTP round trips.
		registerCallback(StorageType.SUGARSYNC, new UserPasswordCallback() {
			@Override
			public void onCredentials(final String username, final String password) {
				runAsync(new Runnable() {
					@Override
					public void run() {
						authenticate(username, password);
					}
				});
			}
		});
	}

	@Override
	public void authenticate(Request request) {
		// The header value is the Location URL returned by the authorization endpoint, with no
		// scheme prefix added.
		request.addHeader("Authorization", this.accessToken);
	}
	
	@Override
	public void refreshAuth(CancellationToken cancellationToken) {
		try {
			// This also overwrites userId from the response.
			refreshAccessToken(this.refreshToken);
			
			// Success is reported only when a token came back; a missing token or any exception
			// sends the user back through the credentials prompt.
			if (this.accessToken == null) {
				initialize(cancellationToken);
			
			} else {
				this.listener.onRefreshSuccess();
			}
		
		} catch (Exception exception) {
			initialize(cancellationToken);
		}
	}
	
	/**
	 * Order matters: the first call stores the refresh token that the second call sends. Failures
	 * go to the listener instead of being thrown, and the null check catches responses that lacked
	 * a Location header.
	 */
	final void authenticate(String username, String password) {		
		try {
			requestRefreshToken(username, password);
			refreshAccessToken(this.refreshToken);
			
			if (this.accessToken == null || this.userId == null || this.refreshToken == null) {
				this.listener.onError(new InvalidInputException("userId or refresh or access token is null"));
			
			} else {
				this.listener.onAuthenticationSuccess();
			}
		
		} catch (Exception exception) {
			this.listener.onError(exception);
		}
	}
	
	private void requestRefreshToken(String username, String password) throws Exception {
		// User input is escaped because it lands in element text; the three configured values are
		// inserted as they are.
		String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><appAuthorization><username>%s</username><password>%s</password><application>%s</application><accessKeyId>%s</accessKeyId><privateAccessKey>%s</privateAccessKey></appAuthorization>",
				escapeXml(username), escapeXml(password), application, accessKeyId, privateAccessKey);
		
		Request request = new Request(HttpMethod.POST, appAuthorizationUrl());
		StringContent content = new StringContent(body);
		content.addHeader("Content-Type", "application/xml");
		request.setContent(content);
		
		// A new CancellationToken is used, so this request does not follow the caller's
		// cancellation.
		HttpExchange exchange = getClient().execute(request, new CancellationToken());
		this.refreshToken = exchange.getHeaders().get("Location");
	}
	
	private void refreshAccessToken(String refreshToken) throws Exception {
		String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tokenAuthRequest><accessKeyId>%s</accessKeyId><privateAccessKey>%s</privateAccessKey><refreshToken>%s</refreshToken></tokenAuthRequest>",
				accessKeyId, privateAccessKey, refreshToken);
		
		Request request = new Request(HttpMethod.POST, authorizationUrl());
		StringContent content = new StringContent(body);
		content.addHeader("Content-Type", "application/xml");
		request.setContent(content);
		
		HttpExchange exchange = getClient().execute(request, new CancellationToken());
		String xml = ((StringContent) exchange.getContent()).getContentString();
		Authorization authorization = Parsers.xml.read(xml, Authorization.class);
		
		// the user id is the last segment of the user URL
		this.userId = authorization.getUser().substring(authorization.getUser().lastIndexOf("/") + 1, authorization.getUser().length());
		this.accessToken = exchange.getHeaders().get("Location");
	}
	
	private String escapeXml(String xml) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again; for example, a<b becomes a&lt;b.
		return xml.replace("&", "&amp;")
			  .replace("<", "&lt;")
			  .replace(">", "&gt;")
			  .replace("\"", "&quot;")
			  .replace("'", "&apos;");
	}
	
	@Override
	public String toString() {
		// Tokens go through a Logger helper before entering the map, while userId is written as
		// is; if JSON writing fails, the default Object text is returned.
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("storageType", StorageType.SUGARSYNC.toString());
			map.put("accessToken", Logger.obfuscate(this.accessToken));
			map.put("refreshToken", Logger.obfuscate(this.refreshToken));
			map.put("userId", this.userId);
			
			return Parsers.json.write(map);
		
		} catch (ParserException exception) {
			return super.toString();
		}
	}
}
