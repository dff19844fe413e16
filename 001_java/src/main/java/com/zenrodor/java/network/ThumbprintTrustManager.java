/*
 * Trust manager whose whole decision rests on the given CertificateVerifier. Client and server
 * chains both go to verifyThumbprints. A CertificateException from it fails the handshake, while a
 * normal return accepts the chain.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.network.certificate.CertificateVerifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class ThumbprintTrustManager implements X509TrustManager
{
    final CertificateVerifier sslVerifier;

    ThumbprintTrustManager(CertificateVerifier sslVerifier)
    {
        this.sslVerifier = sslVerifier;
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        this.sslVerifier.verifyThumbprints(chain);
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        this.sslVerifier.verifyThumbprints(chain);
    }

    public final X509Certificate[] getAcceptedIssuers()
    {
        // Returning an empty array means no issuers are advertised as accepted.
        return new X509Certificate[0];
    }
}
