/*
 * OkHttp interceptor that holds the one-slot array where the server's X509 certificate is kept. For
 * each request, it hands that array and the chain to OkHttpRequestClient.captureServerCertificate.
 * The Response or IOException from that call becomes the interceptor's result. The array is stored
 * as given, not copied.
 */
package com.zenrodor.java.network;

import java.io.IOException;
import java.security.cert.X509Certificate;

import okhttp3.Interceptor;
import okhttp3.Response;

final class CertificatePinInterceptor implements Interceptor
{
	private final X509Certificate[] serverCertificate;

	private CertificatePinInterceptor(X509Certificate[] serverCertificate)
	{
		this.serverCertificate = serverCertificate;
	}

	public final Response intercept(Interceptor.Chain chain) throws IOException
	{
		return OkHttpRequestClient.captureServerCertificate(this.serverCertificate, chain);
	}

	public static Interceptor create(X509Certificate[] serverCertificate)
	{
		return new CertificatePinInterceptor(serverCertificate);
	}
}
