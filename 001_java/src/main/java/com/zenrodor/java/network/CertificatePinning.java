/*
 * Acts as the shared factory for HttpClient instances. The getInstance method returns the instance
 * held by HttpClientFactoryHolder, and that instance owns one ProxySettingsDao created along with
 * it. Each create method builds a new OkHttpRequestClient, passing null for any certificates,
 * thumbprints or ResponseCache not supplied.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.network.cache.ResponseCache;
import com.zenrodor.java.network.proxy.ProxySettingsDao;

public class CertificatePinning
{
	private ProxySettingsDao proxy;

	/**
	 * Package-private, so code outside this package can reach the instance only through
	 * getInstance.
	 */
	CertificatePinning()
	{
		this.proxy = new ProxySettingsDao();
	}

	public static CertificatePinning getInstance()
	{
		return HttpClientFactoryHolder.INSTANCE;
	}

	public ProxySettingsDao getProxy()
	{
		return proxy;
	}

	public ProxySettingsDao getConfiguration()
	{
		return proxy;
	}

	public ProxySettingsDao getNetworkSettings()
	{
		return proxy;
	}

	public ProxySettingsDao getProxyConfiguration()
	{
		return proxy;
	}

	public HttpClient createDefaultClient()
	{
		return new OkHttpRequestClient(null, null, null, null);
	}

	public HttpClient createClient(String[] certificates, String[] thumbprints)
	{
		return new OkHttpRequestClient(null, certificates, thumbprints, null);
	}

	public HttpClient createClient(String[] certificates, String[] thumbprints, ResponseCache disk)
	{
		return new OkHttpRequestClient(null, certificates, thumbprints, disk);
	}
}
