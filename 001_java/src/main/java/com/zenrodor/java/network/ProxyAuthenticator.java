/*
 * OkHttp Authenticator bound to one ProxySettings value. On each challenge, it passes those
 * settings, the route and the challenging response to OkHttpRequestClient.authenticateProxy. It returns
 * the resulting Request, which OkHttp sends next; a null result stops authentication.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.network.proxy.ProxySettings;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

final class ProxyAuthenticator implements Authenticator
{
	private final ProxySettings proxyCredentials;

	private ProxyAuthenticator(ProxySettings proxyCredentials)
	{
		this.proxyCredentials = proxyCredentials;
	}

	public final Request authenticate(Route route, Response response) throws IOException
	{
		return OkHttpRequestClient.authenticateProxy(this.proxyCredentials, route, response);
	}

	public static Authenticator create(ProxySettings proxyCredentials)
	{
		return new ProxyAuthenticator(proxyCredentials);
	}
}
