/*
 * Chooses the HTTP proxy for each outgoing request. Without a ProxyConfig it defers to the system
 * ProxySelector. Otherwise it tries a PAC result first, then an explicit host and port for the
 * target's scheme; the explicit setting wins, and anything incomplete falls back to the system
 * selector.
 */
package com.zenrodor.java.network;
import com.zenrodor.java.network.proxy.ProxyAutoConfigHelper;


import com.zenrodor.java.logging.Logger;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.impl.conn.DefaultSchemePortResolver;
import cz.msebera.android.httpclient.impl.conn.SystemDefaultRoutePlanner;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;

public class ProxyAwareRoutePlanner extends SystemDefaultRoutePlanner {
	private ProxyConfig proxySettings;

	public ProxyAwareRoutePlanner(final ProxyConfig proxySettings) {
		super(new DefaultSchemePortResolver(), ProxySelector.getDefault());
		this.proxySettings = proxySettings;
	}

	@Override
	protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
		if (this.proxySettings == null) {
			return super.determineProxy(target, request, context);
		}

		String scheme = HttpConstants.HTTP;
		String proxyHost = null;
		int proxyPort = 0;

		// Only an HTTP-type PAC proxy with a socket address is used; DIRECT or SOCKS answers leave
		// the host and port unset.
		if (this.proxySettings.getPacUrl() != null) {
			Logger.getNetwork().info("default-route-planner determine-proxy | pac file provided");

			final Proxy proxy = ProxyAutoConfigHelper.getProxy(this.proxySettings.getPacUrl(), target.toURI());
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				final InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();

				// An unresolved address keeps its host name, and a resolved one is given as an IP
				// literal.
				proxyHost = proxyAddress.isUnresolved() ? proxyAddress.getHostName() : proxyAddress.getAddress().getHostAddress();
				proxyPort = proxyAddress.getPort();
			}
		}

		// The target scheme is compared case-insensitively. An explicit proxy needs both a host
		// and a positive port, and then replaces any PAC answer.
		if (HttpConstants.HTTPS.equalsIgnoreCase(target.getSchemeName()) && this.proxySettings.getSecureProxyHost() != null && this.proxySettings.getSecureProxyPort() > 0) {
			proxyHost = this.proxySettings.getSecureProxyHost();
			proxyPort = this.proxySettings.getSecureProxyPort();
		} else if (HttpConstants.HTTP.equalsIgnoreCase(target.getSchemeName()) && this.proxySettings.getProxyHost() != null && this.proxySettings.getProxyPort() > 0) {
			proxyHost = this.proxySettings.getProxyHost();
			proxyPort = this.proxySettings.getProxyPort();
		}

		if (proxyHost == null || proxyPort <= 0) {
			return super.determineProxy(target, request, context);
		}

		if (proxyHost.startsWith(HttpConstants.HTTP_PREFIX)) {
			proxyHost = proxyHost.substring(7);
		} else if (proxyHost.startsWith(HttpConstants.HTTPS_PREFIX)) {
			scheme = HttpConstants.HTTPS;
			proxyHost = proxyHost.substring(8);
		}

		return new HttpHost(proxyHost, proxyPort, scheme);
	}
}
