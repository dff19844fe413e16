/*
 * Captures the certificate a peer presents during a TLS handshake. Both check methods copy the
 * first chain entry into the caller's array and then throw. The handshake therefore fails, yet the
 * caller can still read the saved certificate afterwards.
 */
package com.zenrodor.java.network;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Stores the first certificate of the presented chain and always rejects it.
 */
class CertificateCapturingTrustManager implements X509TrustManager
{
    final X509Certificate[] savedChain;

    final OkHttpRequestClient client;

    CertificateCapturingTrustManager(OkHttpRequestClient client, X509Certificate[] savedChain)
    {
        this.client = client;
        this.savedChain = savedChain;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Writes slot 0 of the shared array, so the caller must supply at least one slot; each
        // later check overwrites the certificate saved earlier.
        this.savedChain[0] = chain[0];
        throw new CertificateException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        this.savedChain[0] = chain[0];
        throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
