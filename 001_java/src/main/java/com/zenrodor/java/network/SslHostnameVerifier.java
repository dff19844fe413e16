/*
 * HostnameVerifier whose answer comes entirely from OkHttpRequestClient.verifyHostname, given the
 * captured CertificateVerifier, the hostname and the SSL session. A true result accepts the host,
 * while false makes the connection fail.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.network.certificate.CertificateVerifier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class SslHostnameVerifier implements HostnameVerifier
{
	private final CertificateVerifier sslVerifier;

	private SslHostnameVerifier(CertificateVerifier sslVerifier)
	{
		this.sslVerifier = sslVerifier;
	}

	public final boolean verify(String hostname, SSLSession session)
	{
		return OkHttpRequestClient.verifyHostname(this.sslVerifier, hostname, session);
	}

	public static HostnameVerifier create(CertificateVerifier sslVerifier)
	{
		return new SslHostnameVerifier(sslVerifier);
	}
}
