/*
 * Same shape as ProxyAuthenticator, but each challenge goes to OkHttpRequestClient.authenticateAlternateProxy with
 * the captured ProxySettings, route and response. The Request returned is what OkHttp sends next,
 * and null ends authentication.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.network.proxy.ProxySettings;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

final class SecondaryProxyAuthenticator implements Authenticator
{
	private final ProxySettings proxyCredentials;

	private SecondaryProxyAuthenticator(ProxySettings proxyCredentials)
	{
		this.proxyCredentials = proxyCredentials;
	}

	public final Request authenticate(Route route, Response response) throws IOException
	{
		return OkHttpRequestClient.authenticateAlternateProxy(this.proxyCredentials, route, response);
	}

	public static Authenticator create(ProxySettings proxyCredentials)
	{
		return new SecondaryProxyAuthenticator(proxyCredentials);
	}
}
